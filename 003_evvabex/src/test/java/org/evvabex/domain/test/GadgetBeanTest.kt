/*
 * Checks that testBean fills beans with values that meet their validation constraints, and that
 * BaseBeanTest's validity helpers notice a broken constraint.
 */
package org.evvabex.domain.test

import org.evvabex.domain.test.beans.Gadget
import org.evvabex.domain.test.beans.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

import javax.validation.constraints.Min
import javax.validation.constraints.Size

class GadgetBeanTest : BaseBeanTest() {
    /**
     * Each field mixes bounds differently: a minimum alone, a minimum above 100, equal bounds, and
     * a negative minimum.
     */
    class Memo {
        @Size(min = 3)
        var title: String = ""
        @Size(min = 150)
        var body: String = ""
        @Size(min = 2, max = 2)
        var code: String = ""
        @Min(-5)
        var offset: Int = 0
    }

    @Test(timeout = 20000)
    fun minimumsWithoutAMaximumKeepTheDefaultRange() {
        val memo = testBean(Memo::class.java)!!
        // With only a minimum of 3, the length is expected to stay between 3 and 100.
        assertTrue(memo.title, memo.title.length in 3..100)
        // The minimum of 150 lies above 100, so exactly 150 characters are expected.
        assertEquals(150, memo.body.length)
        assertEquals(2, memo.code.length)
        assertTrue("${memo.offset}", memo.offset >= -5)
    }

    @Test
    fun mocksAndValidatesABean() {
        val gadget = testBean(Gadget::class.java)!!
        assertTrue(gadget.label, gadget.label.length in 3..20)
        assertTrue(gadget.rating in 1..5)
        assertTrue(gadget.homeUrl, gadget.homeUrl.startsWith("http"))
        assertTrue(gadget.email.value, gadget.email.value.contains("@"))
        // Gadget defaults to USED, so NEW here has to come from testBean.
        assertEquals(Status.NEW, gadget.status)
        assertValid(gadget)
        // 9 breaks Max(5), so the bean must now fail validation.
        gadget.rating = 9
        assertNotValid(gadget, "rating above its maximum")
        assertFalse(isValid(gadget))
        assertEmpty(" ")
        validateBeans("org.evvabex.domain.test.beans")
    }
}
