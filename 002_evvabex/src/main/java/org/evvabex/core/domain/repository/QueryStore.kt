/*
 * Declares read-only lookups for entities keyed by an id type: single fetches, paged lists, counts
 * and detaching. exists, isEmpty, findById and first are built on count, get and findAll, so an
 * implementation only has to supply those.
 */
package org.evvabex.core.domain.repository

import org.evvabex.commons.annotations.KotlinAllOpen

@KotlinAllOpen
interface QueryStore<E : BaseEntity<ID>, ID : EntityId> {
    /**
     * Sort key for every default Paging argument below, so overriding it changes the default
     * listing order.
     */
    val defaultSort: String
        get() = "id"

    fun get(id: ID): E? // by id

    fun exists(id: ID): Boolean {
        return count(Cond.eq("id", id)) > 0
    }

    fun get(cond: Cond): E?

    fun getBy(conds: Conds): E?

    fun findById(id: ID): E? {
        return get(id)
    }

    fun findAll(paging: Paging? = Paging(sort = defaultSort)): List<E>

    fun findAll(cond: Cond, paging: Paging? = Paging(sort = defaultSort)): List<E>

    fun findAll(filter: EntityFilter? = null, paging: Paging? = Paging(sort = defaultSort)): List<E>

    fun count(): Long

    fun count(cond: Cond): Long

    fun isEmpty(): Boolean {
        return count() == 0L
    }

    // defaults to a single-entry page
    fun first(paging: Paging? = Paging(0, 1, defaultSort)): E? {
        return findAll(paging).firstOrNull()
    }

    fun detach(entity: E? = null)

    fun detach(entities: List<E>): List<E>
}
