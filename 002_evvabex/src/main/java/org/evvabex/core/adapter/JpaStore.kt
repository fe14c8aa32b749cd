/*
 * Writes and deletes entities through the EntityManager, each inside withUpdate so postUpdate runs
 * once the work returns. Saves and updates first call beforeSave, flagged true when em does not
 * yet manage the entity, then afterSave.
 */
package org.evvabex.core.adapter

import javax.persistence.EntityManager

import org.evvabex.core.domain.repository.BaseEntity
import org.evvabex.core.domain.repository.EntityId
import org.evvabex.core.domain.repository.Store

open class JpaStore<E : BaseEntity<ID>, ID: EntityId> (
        private val em: EntityManager) : JpaQueryStore<E, ID>(em), Store<E, ID> {

    override fun delete(id: ID) = withUpdate<Unit> {
        em.delete(this.kind, id)
    }

    override fun delete(entity: E) = withUpdate<Unit> {
        em.remove(entity)
    }

    override fun deleteAll() = withUpdate<Unit> {
        em.deleteAll(this.kind)
    }

    override fun deleteAll(entities: Collection<E>) = withUpdate<Unit> {
        entities.forEach { em.remove(it) }
    }

    override fun deleteBy(where: String, values: Map<String, Any?>) = withUpdate<Int> {
        em.deleteBy(this.kind, where, values)
    }

    override fun save(entity: E): E = withUpdate<E> {
        beforeSave(entity, !em.contains(entity))
        em.save(entity).also {
            afterSave(it, true)
        }
    }

    override fun save(entity: List<E>): List<E> = withUpdate<List<E>> {
        // Every entity in the list passes through beforeSave before any of them is saved.
        entity.forEach{beforeSave(it, !em.contains(it))}
        em.save(entity).also{
            it.forEach{afterSave(it, true)}
        }
    }

    override fun update(entity: E): E = withUpdate<E> {
        beforeSave(entity, !em.contains(entity))
        em.update(entity).also{
            // Unlike save, afterSave gets the passed-in entity, not the value update returns, and
            // false as its flag.
            afterSave(entity, false)
        }
    }

    // Runs the callback and calls postUpdate before handing back its result.
    open fun <T> withUpdate (callback: () -> T): T {
        // If callback throws, postUpdate is skipped and the exception propagates.
        return callback().also{
            postUpdate()
        }
    }
}
