package org.evvabex.domain.test

import java.io.Serializable
import kotlin.reflect.KClass
import org.junit.Assert
import org.junit.runner.RunWith
import org.evvabex.domain.entities.IEntity
import org.evvabex.domain.repositories.BaseRepository
import org.springframework.test.context.junit4.SpringRunner

/**
 * Configuración para realizar pruebas a los repositorios
 *
 */
@RunWith(SpringRunner::class)
abstract class BaseRepositoryTest {
  /**
   * Prueba el funcionamiento del repositorio
   *
   * **Use ejemplo:**
   *
   * Ejemplo base:
   *
   * ```
   * @RunWith(SpringRunner.class)
   * public class BlackListRepositoryTest extends BaseRepositoryTest {
   *
   *  @Autowired
   *  private BlackListRepository blackListRepository;
   *
   *  @Test
   *  public void test_blacklist_repository() {
   *    this.testRepository(blackListRepository, BlackListModel.class);
   *  }
   *
   * }
   * ```
   *
   * Ejemplo: con Callback específico
   *
   * ```
   * @Test
   * public void test_blacklist_repository() {
   *  this.testRepository(blackListRepository, BlackListModel.class, new RepositoryHooks<BlackListModel>() {
   *    @Override
   *    public void beforeSave(@NotNull BlackListModel model) {
   *      model.setValue(generator.randomDouble(8));
   *    }
   *  });
   * }
   * ```
   *
   * @param repository Repositorio que hereda de [BaseRepository]
   * @param entityClass Entidad a evaluar
   *
   * @see [BeanFactory.mock]
   * @see [RepositoryHooks]
   */
  fun <E: IEntity<ID>, ID: Serializable> testRepository(
    repository: BaseRepository<E, ID>,
    entityClass: KClass<E>,
    callback: RepositoryHooks<E>? = null
  ) {
    Assert.assertNotNull(repository)

    // All later checks are relative to this baseline, so rows that already exist do not break the
    // test.
    val initialCount = repository.count()

    // Make sure count method works good
    Assert.assertEquals(initialCount, repository.count())

    // Mock model data
    var model: E? = BeanFactory.mock(entityClass)

    Assert.assertNotNull(model)

    // The id is cleared before beforeSave runs, so the save inserts one new row unless a hook sets
    // fields, including the id, itself.
    model!!.id = null

    // Example to use beforeSave
    callback?.beforeSave(model)

    // The returned instance replaces the mock because save may return a different object; later
    // hooks and the delete use it.
    model = repository.save(model)

    Assert.assertEquals(initialCount + 1, repository.count())

    // Example to use afterSave
    callback?.afterSave(model)

    // Make sure delete method works good
    repository.delete(model)

    // After delete the count must return exactly to the baseline, for example 5 then 6 then 5.
    Assert.assertEquals(initialCount, repository.count())

    // Example to use afterDelete
    callback?.afterDelete(model)
  }
}
