/*
 * Represents one query condition as a property name, a non-null value and an Operator, with
 * factories that pick the operator.
 */
package org.evvabex.core.domain.repository

data class Cond(
    val propery: String,
    val value: Any,
    val op: Operator,
) {
    companion object {
        fun eqi(property: String, value: String) = Cond(property, value, Operator.EQI)
        fun like(property: String, value: String) = Cond(property, value, Operator.LIKE)
        fun eq(property: String, value: Any) = Cond(property, value, Operator.EQ)
        fun `in`(property: String, value: Collection<Any>) = Cond(property, value, Operator.IN)
        /**
         * IS_TRUE needs no operand, but value cannot be null, so the string TRUE fills it.
         */
        fun isTrue(property: String) = Cond(property, "TRUE", Operator.IS_TRUE)
    }
}
