/*
 * Read-only base repository that finds entities by equality on named properties through the JPA
 * Criteria API. The entity class is resolved once at construction from the subclass's type
 * argument, and each query is then built with the injected EntityManager.
 */
package org.evvabex.core.domain.adapter

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import javax.persistence.EntityManager
import javax.persistence.PersistenceContext

import org.evvabex.core.domain.repositories.EntityRepositoryCustom
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
@Transactional(readOnly = true)
open class EntityRepositoryCustomImpl<T, ID> : EntityRepositoryCustom<T, ID> {

    @PersistenceContext
    lateinit var entityManager: EntityManager

    private val kind: Class<T>

    // T is the first type argument of the nearest parameterized superclass, as in
    // `class NoteRepositoryImpl : EntityRepositoryCustomImpl<Note, Long>()`.
    init {
        var generic: Type? = javaClass.genericSuperclass
        // Walks up the superclasses until it finds a parameterized one; if there is none, the cast
        // throws once it reaches the null superclass above Object.
        while (generic !is ParameterizedType) {
            generic = (generic as Class<*>).genericSuperclass
        }
        @Suppress("UNCHECKED_CAST")
        kind = generic.actualTypeArguments.first() as Class<T>
    }

    /**
     * All predicates go to a single where call, so they are ANDed, and an empty map returns every
     * entity. For example, {status=OPEN, owner=7} with sort "title" selects rows with status OPEN
     * and owner 7, in ascending title order.
     */
    override fun findAllByQuery(criteria: Map<String, *>, sort: String?): MutableList<T> {
        val builder = entityManager.criteriaBuilder
        val query = builder.createQuery(kind)
        val root = query.from(kind)
        // Each value is bound as a parameter of its own.
        query.where(*criteria.map { (property, value) -> builder.equal(root.get<Any>(property), value) }.toTypedArray())
        sort?.let { query.orderBy(builder.asc(root.get<Any>(it))) }
        return entityManager.createQuery(query).resultList
    }
}
