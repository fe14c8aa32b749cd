/*
 * Lets a filter object turn itself into Conds for querying.
 */
package org.evvabex.core.domain.repository

interface EntityFilter {
    fun toConditions(): Conds
}
