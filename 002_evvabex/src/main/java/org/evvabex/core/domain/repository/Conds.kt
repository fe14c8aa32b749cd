/*
 * Collects Cond objects fluently and skips any whose value is null, so optional filter fields add
 * nothing; join defaults to AND.
 */
package org.evvabex.core.domain.repository

class Conds {
    var join : String = "AND"
    private val conditions = mutableListOf<Cond>()

    fun eqi (property: String, value: String?=null) = apply { value?.let { conditions += Cond.eqi(property, value) } }
    fun like (property: String, value: String?=null) = apply { value?.let { conditions += Cond.like(property, value) } }
    fun eq (property: String, value: Any?=null) = apply { value?.let { conditions += Cond(property, value, Operator.EQ) } }
    /**
     * Empty collections are skipped too, so no IN condition ever matches nothing.
     */
    fun `in` (property: String, value: Collection<Any>?=null) = apply { value?.let { if (it.isNotEmpty()) conditions += Cond(property, value, Operator.IN) } }

    /**
     * Returns the live mutable list, not a copy.
     */
    fun get() = conditions
}
