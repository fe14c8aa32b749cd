/*
 * Adds write operations on top of the query repository and routes each one through withUpdate, so
 * postUpdate follows it. Saves and updates call beforeSave first, with a flag that is true when
 * the entity is not yet managed by the EntityManager, and call afterSave once the write returns.
 */
package org.evvabex.core.adapter

import javax.persistence.EntityManager
import org.evvabex.core.domain.repository.BaseEntity
import org.evvabex.core.domain.repository.EntityId
import org.evvabex.core.domain.repository.Repository

open class JpaRepository<E : BaseEntity<ID>, ID : EntityId>(private val em: EntityManager) : JpaQueryRepository<E, ID>(em), Repository<E, ID> {
    override fun delete(id: ID) = withUpdate { em.delete(this.kind, id) }

    override fun delete(entity: E) = withUpdate { em.remove(entity) }

    override fun deleteAll() = withUpdate { em.deleteAll(this.kind) }

    override fun deleteBy(where: String, values: Map<String, Any?>) = withUpdate { em.deleteBy(kind, where, values) }

    override fun save(entity: E) = withUpdate {
        beforeSave(entity, !em.contains(entity))
        // afterSave receives the object returned by em.save with flag true, whereas update passes
        // the original entity with false.
        em.save(entity).also { afterSave(it, true) }
    }

    override fun save(entity: List<E>) = withUpdate {
        // Every beforeSave call finishes before the batch is handed to em.save.
        entity.forEach { beforeSave(it, !em.contains(it)) }
        em.save(entity).also { it.forEach { e -> afterSave(e, true) } }
    }

    override fun update(entity: E) = withUpdate {
        beforeSave(entity, !em.contains(entity))
        em.update(entity).also { afterSave(entity, false) }
    }

    /**
     * postUpdate runs only when the callback returns normally; an exception skips it and
     * propagates. The callback's result is passed through unchanged.
     */
    fun <T> withUpdate(callback: () -> T): T {
        val result = callback()
        postUpdate()
        return result
    }
}
