/*
 * Read-side JPA repository. It resolves the entity class once, at construction, by reflection,
 * then hands every query to EntityManager helpers with that class as the first argument. Paged
 * queries first pass through buildPaging, which supplies a Paging object when none is given and
 * fills a blank sort with defaultSort.
 */
package org.evvabex.core.adapter

import java.lang.reflect.ParameterizedType
import javax.persistence.EntityManager
import org.evvabex.core.domain.repository.BaseEntity
import org.evvabex.core.domain.repository.Cond
import org.evvabex.core.domain.repository.EntityFilter
import org.evvabex.core.domain.repository.EntityId
import org.evvabex.core.domain.repository.Paging
import org.evvabex.core.domain.repository.QueryRepository

@Suppress("UNCHECKED_CAST")
open class JpaQueryRepository<E : BaseEntity<ID>, ID : EntityId>(private val em: EntityManager) : QueryRepository<E, ID> {
    /**
     * Entity class passed to every EntityManager call; subclasses such as JpaRepository also use
     * it for deletes.
     */
    internal val kind: Class<E>

    init {
        // The entity class is the first type argument of the nearest parameterized superclass
        var generic = javaClass.genericSuperclass
        // Precondition: the runtime class, or one of its ancestors, must extend this type with
        // concrete type arguments. For class UserRepo(em) : JpaRepository<User, UserId>(em), the
        // loop stops at JpaRepository<User, UserId> and kind becomes User.
        while (generic !is ParameterizedType) {
            generic = (generic as Class<*>).genericSuperclass
        }
        kind = generic.actualTypeArguments.first() as Class<E>
    }

    override fun findAll(filter: EntityFilter?, paging: Paging?) = em.findAll(kind, filter, buildPaging(paging))

    fun findAll(where: String, values: Map<String, Any?>, paging: Paging?) = em.findAll(kind, where, values, buildPaging(paging))

    /**
     * Takes positional values and passes no Paging, so buildPaging and defaultSort are not applied
     * here.
     */
    fun findAll(where: String, vararg values: Any?) = em.findAll(kind, where, values.toList())

    override fun findAll(paging: Paging?) = em.findAll(kind, null, buildPaging(paging))

    override fun findAll(cond: Cond, paging: Paging?) = em.findByCond(kind, cond, buildPaging(paging))

    /**
     * The default paging already carries defaultSort, and buildPaging still fills in a blank sort
     * when the caller passes its own Paging or null.
     */
    fun findByQuery(
            query: String,
            values: Map<String, Any?> = mapOf(),
            paging: Paging? = Paging(sort = defaultSort)
    ): List<E> = em.findByQuery(kind, query, values, buildPaging(paging))

    override fun count(): Long = em.count(kind)

    override fun count(cond: Cond): Long = em.count(kind, cond)

    fun count(where: String, params: Map<String, Any?>) = em.count(kind, where, params)

    fun count(where: String, vararg values: Any?) = em.count(kind, where, values.toList())

    override fun get(id: ID): E? = em.get(kind, id)

    fun get(where: String, params: Map<String, Any?>) = em.get(kind, where, params)

    fun get(where: String, vararg values: Any?): E? = em.get(kind, where, values.toList())

    override fun get(cond: Cond): E? = em.get(kind, cond)

    fun sumBy(column: String, where: String, values: Map<String, Any?>) = em.sumBy(kind, column, where, values)

    fun sumBy(column: String, where: String, vararg values: Any?) = em.sumBy(kind, column, where, values.toList())

    /**
     * Mutates and returns the caller's Paging when one is given; null yields a fresh Paging(). For
     * example, Paging(sort = "  ") comes back as the same object with sort = defaultSort, while a
     * non-blank sort is kept.
     */
    private fun buildPaging(paging: Paging? = Paging()): Paging {
        val p = paging ?: Paging()
        if (p.sort.isNullOrBlank()) p.sort = defaultSort
        return p
    }

    override fun detach(entity: E?) {
        entity?.let { em.detach(it) }
    }

    /**
     * Returns the same list instance, so results can be detached and returned in one expression.
     */
    override fun detach(entities: List<E>): List<E> {
        entities.forEach { detach(it) }
        return entities
    }
}
