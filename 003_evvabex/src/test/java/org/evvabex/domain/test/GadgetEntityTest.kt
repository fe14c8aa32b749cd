/*
 * Persists a mocked Gadget, then flushes and clears so that find reads the label back from the
 * table.
 */
package org.evvabex.domain.test

import org.evvabex.domain.test.beans.Gadget
import org.junit.Assert.assertEquals
import org.junit.Test

class GadgetEntityTest : BaseDataJpaTest() {
    @Test
    fun persistsAMockedEntity() {
        val gadget = testEntity(Gadget::class)
        entityManager.flush()
        entityManager.clear()
        assertEquals(gadget.label, entityManager.find(Gadget::class.java, gadget.id).label)
    }
}
