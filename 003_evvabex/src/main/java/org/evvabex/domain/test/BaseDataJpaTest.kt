/*
 * Extends the bean checks with a JPA round trip. testEntity builds an instance through testBean,
 * which also asserts a no-argument constructor exists, persists it with the injected
 * TestEntityManager, and asserts an id was assigned, including the inner value of a VModel id. For
 * ICreatedAt entities it also checks createdAt. Liquibase auto-configuration is left out of the
 * test slice.
 */
package org.evvabex.domain.test

import kotlin.reflect.KClass
import org.junit.Assert
import org.junit.runner.RunWith
import org.evvabex.domain.entities.ICreatedAt
import org.evvabex.domain.entities.IEntity
import org.evvabex.domain.vo.VModel
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest
import org.springframework.boot.test.autoconfigure.orm.jpa.TestEntityManager
import org.springframework.test.context.junit4.SpringRunner

/**
 * Configuración para realizar pruebas a las entidades
 */
@RunWith(SpringRunner::class)
@DataJpaTest(
  excludeAutoConfiguration = [
    LiquibaseAutoConfiguration::class
  ]
)
abstract class BaseDataJpaTest : BaseBeanTest() {
  @Autowired
  lateinit var entityManager: TestEntityManager

  fun <T : IEntity<*>> testEntity(entityClass: KClass<T>): T = testEntity(entityClass.java)

  fun <T : IEntity<*>> testEntity(entityClass: Class<T>): T {
    val model = testBean(entityClass)

    Assert.assertNotNull(model)

    // Clearing the id first means the non-null check after persist only passes if persisting
    // assigned one.
    model!!.id = null

    entityManager.persist(model)

    Assert.assertNotNull(model.id)

    if (model.id is VModel<*>) {
      Assert.assertNotNull((model.id as VModel<*>).value)
    }

    if (model is ICreatedAt) {
      Assert.assertNotNull(model.createdAt)
    }

    return model
  }
}
