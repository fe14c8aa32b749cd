package org.evvabex.core.domain.repositories

/**
 * Spring Data repository fragment, implemented by EntityRepositoryCustomImpl.
 */
interface EntityRepositoryCustom<T, ID> {
    /**
     * The entities whose properties equal every criteria value, ordered by the sort property when
     * one is given.
     */
    fun findAllByQuery(criteria: Map<String, *>, sort: String?): MutableList<T>
}
