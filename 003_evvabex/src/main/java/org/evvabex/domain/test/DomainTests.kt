/*
 * Gives Java callers a static round-trip check for any CrudRepository. It saves one supplied
 * entity and expects an id and one more row. It then deletes that entity by id and expects the
 * original count.
 */
package org.evvabex.domain.test

import com.github.javafaker.Faker
import java.io.Serializable
import java.util.function.Supplier
import kotlin.jvm.JvmStatic
import org.junit.Assert
import org.evvabex.domain.entities.IEntity
import org.springframework.data.repository.CrudRepository

/**
 * Verifica los repositorios de las entidades
 *
 */
object DomainTests {

  @JvmStatic
  fun <R: CrudRepository<E, I>, I: Serializable, E: IEntity<I>> testRepository(
    repository: R,
    supplier: Supplier<E>
  ) {
    val initialCount = repository.count()

    val entity = supplier.get()
    val savedEntity  = repository.save(entity)

    Assert.assertNotNull(savedEntity)
    Assert.assertNotNull(savedEntity.id)

    Assert.assertEquals(initialCount+1, repository.count())

    // Uses the id from the returned entity, since save may hand back a different instance than the
    // one passed in.
    repository.deleteById(savedEntity.id!!)

    Assert.assertEquals(initialCount, repository.count())
  }

  private val faker = Faker()

}
