/*
 * Supplies the database evolutions applied to a DataSource at startup.
 */
package org.evvabex.core.domain.adapter

import org.evvabex.core.domain.evolutions.DBEvolution

interface IDomainInfraConfig {
    // DB EVOLUTIONS
    fun evolutions() : DBEvolution
}
