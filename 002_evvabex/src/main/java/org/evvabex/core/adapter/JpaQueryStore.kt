/*
 * Gives read access to one entity type through an EntityManager, with the entity class resolved
 * once by reflection. Each query passes that class, along with filters, conditions, where
 * fragments or named and positional values, to the EntityManager's query helpers. Paged reads go
 * through buildPaging first, so a missing sort falls back to defaultSort. queryByFilter builds its
 * where clause with createQuery and createCondition, which subclasses may override.
 */
package org.evvabex.core.adapter

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import javax.persistence.EntityManager

import kotlin.reflect.KClass

import org.evvabex.core.domain.repository.BaseEntity
import org.evvabex.core.domain.repository.Cond
import org.evvabex.core.domain.repository.Conds
import org.evvabex.core.domain.repository.EntityFilter
import org.evvabex.core.domain.repository.EntityId
import org.evvabex.core.domain.repository.Operator
import org.evvabex.core.domain.repository.Paging
import org.evvabex.core.domain.repository.QueryStore

open class JpaQueryStore<E : BaseEntity<ID>, ID : EntityId>(private val em: EntityManager) : QueryStore<E, ID> {

    /**
     * Passed to every EntityManager call; it is assigned once in init below and is open so a
     * subclass can supply it differently.
     */
    internal open val kind: Class<E>

    // The entity class is the first type argument of the nearest parameterized superclass.
    init {
        // A subclass must bind E to a concrete class, as in OrderStore : JpaQueryStore<Order,
        // OrderId>(em), where the first generic superclass yields Order; raw superclasses in
        // between are climbed past.
        var generic: Type? = javaClass.genericSuperclass
        while (generic !is ParameterizedType) {
            generic = (generic as Class<*>).genericSuperclass
        }
        @Suppress("UNCHECKED_CAST")
        kind = generic.actualTypeArguments.first() as Class<E>
    }

    override fun findAll(filter: EntityFilter?, paging: Paging?): List<E>
            = em.findAll(kind, filter, buildPaging(paging))

    open fun findAll(where: String, values: Map<String, *>, paging: Paging?): List<E>
            = em.findAll(kind, where, values, buildPaging(paging))

    /**
     * Values are passed as a list in argument order, and this overload applies no paging and no
     * default sort.
     */
    open fun findAll(where: String, vararg values: Any?): List<E>
            = em.findAll(kind, where, values.toList())

    override fun findAll(paging: Paging?): List<E>
            = em.findAll(kind, null, buildPaging(paging))

    override fun findAll(cond: Cond, paging: Paging?): List<E> {
        return em.findByCond(kind, cond, buildPaging(paging))
    }

    open fun findByQuery(
            query: String,
            values: Map<String, Any?> = mapOf(),
            paging: Paging? = Paging(sort = defaultSort)
    ): List<E>
            = em.findByQuery(kind, query, values, buildPaging(paging))

    /**
     * Every __WHERE__ in baseQuery is replaced, for example by "WHERE name = :p0" with p0 bound,
     * or by nothing when the filter is null or gives a blank clause. Values are bound only in the
     * first case, rows are mapped to dto, and no paging is applied.
     */
    open fun <O : Any> queryByFilter(dto: KClass<O>, baseQuery: String, filter: EntityFilter? = null): List<O> {
        val values: MutableMap<String, Any?> = mutableMapOf()
        val where = createQuery(filter)
        val query = if (where != null) {
            if (where.first.isNotBlank()) {
                values.putAll(where.second)
                baseQuery.replace("__WHERE__", "WHERE ${where.first}")
            } else {
                baseQuery.replace("__WHERE__", "")
            }
        } else {
            baseQuery.replace("__WHERE__", "")
        }
        return em.findByQuery(kind, dto.java, query, values)
    }

    open fun getByQuery(query: String, vararg values: Any?): E?
            = em.getByQuery(kind, query, values.toList())

    open fun <O : Any> findByQuery(dto: KClass<O>, query: String, values: Map<String, Any?> = mapOf()): List<O>
            = em.findByQuery(kind, dto.java, query, values)

    override fun count(): Long
            = em.count(kind)

    override fun count(cond: Cond): Long
            = em.count(kind, cond)

    open fun count(where: String, params: Map<String, *>): Long
            = em.count(kind, where, params)

    open fun count(where: String, vararg values: Any): Long
            = em.count(kind, where, values.toList())

    override fun get(id: ID): E?
            = em.get(kind, id)

    open fun get(where: String, params: Map<String, *>): E?
            = em.get(kind, where, params)

    open fun get(where: String, vararg values: Any?): E?
            = em.get(kind, where, values.toList())

    override fun get(cond: Cond): E?
            = em.get(kind, cond)

    override fun getBy(conds: Conds): E?
            = em.getBy(kind, conds)

    open fun sumBy(column: String, where: String, values: Map<String, Any?>): Long
            = em.sumBy(kind, column, where, values)

    open fun sumBy(column: String, where: String, vararg values: Any?): Long
            = em.sumBy(kind, column, where, values.toList())

    /**
     * Mutates the Paging it receives: a null or blank sort is set to defaultSort, and a null
     * argument yields a fresh Paging with that sort.
     */
    private fun buildPaging(paging: Paging? = Paging()): Paging {
        val p = paging ?: Paging()
        if (p.sort.isNullOrBlank()) {
            p.sort = defaultSort
        }
        return p
    }

    override fun detach(entity: E?) {
        if (entity != null) {
            em.detach(entity)
        }
    }

    /**
     * map is used only to detach each element, and the same list instance is returned.
     */
    override fun detach(entities: List<E>): List<E> {
        entities.map { detach(it) }
        return entities
    }

    /**
     * Conditions are numbered by position, so an EQ on a and a LIKE on b joined by AND give "a =
     * :p0 AND b like :p1" with p0 and p1 in the map. A filter with no conditions gives an empty
     * string.
     */
    protected open fun createQuery(filter: EntityFilter?): Pair<String, Map<String, Any?>>? {
        filter ?: return null
        val values: MutableMap<String, Any?> = mutableMapOf()
        val query = filter.toConditions().let { conds ->
            conds.get().mapIndexed { i, c ->
                val (q, v) = createCondition(c, i)
                values.putAll(v)
                q
            }.joinToString(separator = " ${conds.join} ")
        }

        return Pair(query, values)
    }

    protected open fun createCondition(cond: Cond, index: Int = 0): Pair<String, Map<String, Any?>> {
        val values: MutableMap<String, Any?> = mutableMapOf()
        // Each parameter is named after the condition's position, not its property.
        val name = "p$index"
        val query = when {
            cond.op == Operator.EQ -> {
                values[name] = cond.value
                "${cond.propery} = :$name"
            }
            cond.op == Operator.EQI -> {
                values[name] = cond.value.toString().toUpperCase()
                "UPPER(${cond.propery}) = :$name"
            }
            cond.op == Operator.LIKE -> {
                values[name] = cond.value
                "${cond.propery} like :$name"
            }
            cond.op == Operator.IN -> {
                values[name] = cond.value
                "${cond.propery} IN :$name"
            }
            cond.op == Operator.IS_TRUE -> {
                "${cond.propery} IS TRUE"
            }
            else -> TODO("Unknown operation: ${cond.op}")
        }
        return Pair(query, values)
    }
}
