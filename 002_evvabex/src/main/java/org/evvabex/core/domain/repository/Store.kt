/*
 * Adds writes to QueryStore: save, update and delete operations. beforeSave, afterSave and
 * postUpdate do nothing by default, so an implementation overrides only the hooks it needs and
 * decides when they run.
 */
package org.evvabex.core.domain.repository

import org.evvabex.commons.annotations.KotlinAllOpen

@KotlinAllOpen
interface Store<E : BaseEntity<ID>, ID : EntityId> : QueryStore<E, ID> {
    fun save(entity: E): E

    fun save(entity: List<E>): List<E>

    fun update(entity: E): E

    fun delete(id: ID): Unit

    fun delete(entity: E)

    fun deleteAll(): Unit

    fun deleteAll(entities: Collection<E>): Unit

    fun deleteBy(where: String, values: Map<String, Any?>): Int

    fun beforeSave(
        entity: E,
        isNew: Boolean,
    ): Unit = Unit

    fun afterSave(
        entity: E,
        isNew: Boolean,
    ): Unit = Unit

    fun postUpdate(): Unit = Unit
}
