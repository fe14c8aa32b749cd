/*
 * Write-side contract for persisted entities, where each method is generic so one store instance
 * serves every BaseEntity subtype.
 */
package org.evvabex.core.adapter

import kotlin.reflect.KClass

import org.evvabex.core.domain.repository.BaseEntity

interface GenericStore {

    fun <E : BaseEntity<*>> delete(entity: E)

    fun <E : BaseEntity<*>> deleteAll(kind: KClass<E>)

    fun <E : BaseEntity<*>> save(entity: E)

    fun <E : BaseEntity<*>> save(entity: List<E>)

    fun <E : BaseEntity<*>> update(entity: E)
}
