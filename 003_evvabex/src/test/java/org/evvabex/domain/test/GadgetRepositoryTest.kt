/*
 * Runs the kit's repository cycle over the Gadget Spring Data repository in a JPA test slice with
 * Liquibase left out, and records each hook call.
 */
package org.evvabex.domain.test

import java.util.function.Supplier

import org.evvabex.domain.test.beans.Gadget
import org.junit.Assert.assertEquals
import org.junit.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest

@DataJpaTest(excludeAutoConfiguration = [LiquibaseAutoConfiguration::class])
class GadgetRepositoryTest : BaseRepositoryTest() {
    @Autowired
    lateinit var gadgets: GadgetRepository

    @Test
    fun cyclesThroughTheRepository() {
        val stages = mutableListOf<String>()
        testRepository(gadgets, Gadget::class, object : RepositoryHooks<Gadget>() {
            override fun beforeSave(model: Gadget) { stages += "before ${model.id}" }
            override fun afterSave(model: Gadget) { stages += "after ${model.id != null}" }
            override fun afterDelete(model: Gadget) { stages += "deleted" }
        })
        // The id is null before saving and set afterwards, since Gadget's id is generated, and the
        // delete comes last.
        assertEquals(listOf("before null", "after true", "deleted"), stages)
        // The second pass takes its entity from a Supplier instead of a mock.
        DomainTests.testRepository(gadgets, Supplier { Gadget().apply { label = "supplied" } })
    }
}
