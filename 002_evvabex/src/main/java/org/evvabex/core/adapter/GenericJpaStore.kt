/*
 * Implements GenericStore by passing each write, single or batched, straight to the wrapped
 * EntityManager.
 */
package org.evvabex.core.adapter

import javax.persistence.EntityManager

import kotlin.reflect.KClass

import org.evvabex.core.domain.repository.BaseEntity

class GenericJpaStore(
        private val em: EntityManager
) : GenericStore {

    override fun <E : BaseEntity<*>> delete(entity: E) {
        em.remove(entity)
    }

    /**
     * The KClass is unwrapped to its Java class, which is what the EntityManager call takes.
     */
    override fun <E : BaseEntity<*>> deleteAll(kind: KClass<E>) {
        em.deleteAll(kind.java)
    }

    override fun <E : BaseEntity<*>> save(entity: E) {
        em.save(entity)
    }

    override fun <E: BaseEntity<*>> save(entity: List<E>) {
        em.save(entity)
    }

    override fun <E : BaseEntity<*>> update(entity: E) {
        em.update(entity)
    }
}
