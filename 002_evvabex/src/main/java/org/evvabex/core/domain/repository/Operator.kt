/*
 * Lists the comparison kinds a Cond can carry.
 */
package org.evvabex.core.domain.repository

enum class Operator {
    EQI, LIKE, EQ, IN, IS_TRUE
}
