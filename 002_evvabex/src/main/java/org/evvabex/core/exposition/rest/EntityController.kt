/*
 * Shared REST controller logic that turns string ids and incoming models into entities, calls the
 * Store, and maps the results to the dtoOut class. The entity and id classes are read once at
 * construction from the subclass's generic type arguments, so a subclass must extend it with
 * concrete types.
 */
package org.evvabex.core.exposition.rest

import org.evvabex.commons.ClassUtils
import org.evvabex.commons.Mapper
import org.evvabex.commons.annotations.KotlinAllOpen
import org.evvabex.core.domain.repository.BaseEntity
import org.evvabex.core.domain.repository.EntityFilter
import org.evvabex.core.domain.repository.EntityId
import org.evvabex.core.domain.repository.Paging
import org.evvabex.core.domain.repository.Store
import org.springframework.beans.BeanUtils
import kotlin.reflect.KClass

@KotlinAllOpen
abstract class EntityController<E : BaseEntity<ID>, ID : EntityId>(
    val repo: Store<E, ID>
) {
    private val kind: Class<E>
    private val idKind: Class<ID>

    abstract val dtoOut: KClass<*>

    init {
        // Index 0 is the entity type and index 1 is the id type, matching the order of this
        // class's type parameters.
        kind = ClassUtils.getParameterizedType(javaClass).actualTypeArguments[0] as Class<E>
        idKind = ClassUtils.getParameterizedType(javaClass).actualTypeArguments[1] as Class<ID>
    }

    protected fun doList(): List<Any> {
        return mapOut(listInternal())
    }

    protected fun doGet(id: String): Any? {
        return mapOut(repo.get(id.createId()))
    }

    protected fun doSave(model: Any): Any {
        return mapOut(repo.save(Mapper.map(model, kind)))
    }

    /**
     * Returns null when no entity has that id, and nothing is updated in that case.
     */
    protected fun doUpdate(id: String, model: Any, ignoreField: List<String> = listOf()): Any? {
        return repo.get(id.createId())?.let {
            // Copies the model's properties onto the loaded entity, always skipping id so the
            // stored id stays as loaded, and also skipping every name in ignoreField.
            BeanUtils.copyProperties(model, it, *(ignoreField + "id").toTypedArray())
            repo.update(it)

            return mapOut(it)
        }
    }

    protected fun doRemove(id: String): Any {
        repo.delete(id.createId())

        return id
    }

    protected fun doFilterInternal(filter: EntityFilter, paging: Paging? = null): List<Any> {
        return mapOut(repo.findAll(filter, paging))
    }

    protected fun listInternal(paging: Paging? = null): List<E> {
        return repo.findAll(paging)
    }

    private fun String.createId(): ID {
        // Calls the id class's first constructor with the string, so that constructor must take a
        // single String.
        return idKind.kotlin.constructors.first().call(this)
    }

    protected fun mapOut(input: E?): Any {
        return Mapper.map(input, dtoOut)
    }

    protected fun mapOut(input: List<E>): List<Any> {
        return Mapper.map(input, dtoOut)
    }

    protected fun <I, O: Any> mapOut(input: List<I>, kind: KClass<O>): List<O> {
        return Mapper.map(input, kind)
    }

    protected fun <I, O: Any> mapOut(input: I?, kind: KClass<O>): O? {
        return Mapper.map(input, kind)
    }
}
