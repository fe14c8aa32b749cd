package org.evvabex.core.domain.adapter

import javax.persistence.EntityManager
import javax.persistence.PersistenceContext

import org.evvabex.core.domain.repositories.EntityRepositoryCustom
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

/**
 * Every method runs in a read-only transaction unless it declares its own.
 */
@Repository
@Transactional(readOnly = true)
open class EntityRepositoryCustomImpl<T, ID> : EntityRepositoryCustom<T, ID> {

    /**
     * Injected by the container; using it before injection throws.
     */
    @PersistenceContext
    lateinit var entityManager: EntityManager

    override fun findAllByQuery(criteria: Map<String, *>, sort: String?): MutableList<T> {
        TODO("not implemented")
    }
}
