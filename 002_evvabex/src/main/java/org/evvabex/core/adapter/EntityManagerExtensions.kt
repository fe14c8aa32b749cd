/*
 * Extension functions on EntityManager that build JPQL strings from an entity class name plus a
 * caller-supplied WHERE fragment or Cond objects, bind parameters, and run lookups, counts, sums,
 * pages, saves and bulk deletes. A query is built from FROM or SELECT with the class name, gets an
 * optional WHERE and ORDER BY, and then has its parameters bound by name from a map or by position
 * from a list. Cond and EntityFilter inputs are turned into fragments by the private
 * createCondition, which names parameters p0, p1 and so on. Paged reads share one offset rule
 * based on Paging.page and Paging.size.
 */
package org.evvabex.core.adapter

import java.util.Locale

import javax.persistence.EntityManager
import javax.persistence.NoResultException

import org.evvabex.core.domain.repository.BaseEntity
import org.evvabex.core.domain.repository.Cond
import org.evvabex.core.domain.repository.Conds
import org.evvabex.core.domain.repository.EntityFilter
import org.evvabex.core.domain.repository.Operator
import org.evvabex.core.domain.repository.Paging

inline fun <reified E : BaseEntity<*>> EntityManager.get(id: Any) = this.find(E::class.java, id)
/**
 * Only NoResultException becomes null. If more than one row matches, singleResult still throws
 * NonUniqueResultException, so the fragment must select at most one entity.
 */
fun <E: BaseEntity<*>> EntityManager.get(kind: Class<E>, query: String, values: Map<String,*>): E? {
    val cr = this.createQuery("FROM ${kind.name} WHERE $query", kind)
    values.forEach { (k,v) -> cr.setParameter(k,v) }
    return try {
        cr.singleResult
    } catch (e: NoResultException) {
        null
    }
}
fun <E: BaseEntity<*>> EntityManager.get(kind: Class<E>, query: String, values: List<*>): E? {
    val cr = this.createQuery("FROM ${kind.name} WHERE $query", kind)
    // JPQL positional parameters start at 1 (?1, ?2, ...), so list element 0 binds to ?1.
    values.forEachIndexed { index, value -> cr.setParameter(index+1, value) }
    return try {
        cr.singleResult
    } catch (e: NoResultException) {
        null
    }
}

inline fun <reified E: BaseEntity<*>> EntityManager.get(query: String, values: Map<String,*>) =
    get(E::class.java, query, values)

/**
 * Persists every element in list order and returns the same list that was passed in.
 */
fun <E: BaseEntity<*>> EntityManager.save(entities: List<E>) = entities.apply { this.forEach{this@save.persist(it)} }

fun <E: BaseEntity<*>> EntityManager.save(entity: E) = entity.apply { persist(entity) }

/**
 * The value returned is the managed instance that merge produces, not the argument.
 */
fun <E: BaseEntity<*>> EntityManager.update(entity: E): E = merge(entity)

/**
 * This is a bulk JPQL delete. It returns the number of rows affected and does not load or remove
 * instances one by one, unlike delete further down.
 */
fun <E: BaseEntity<*>> EntityManager.deleteBy(kind: Class<E>, where: String, values: Map<String,*>): Int {
    val cr = this.createQuery("DELETE FROM ${kind.name} WHERE $where")
    values.forEach { (k,v) -> cr.setParameter(k,v) }
    return cr.executeUpdate()
}

inline fun <reified E : BaseEntity<*>> EntityManager.deleteBy(where: String, values: Map<String,*>) =
    deleteBy(E::class.java, where, values)

fun <E: BaseEntity<*>> EntityManager.sumBy(kind: Class<E>, column:String, where: String, values: Map<String,*>): Long {
    val cr = this.createQuery("SELECT SUM(${column}) FROM ${kind.name} WHERE $where")
    values.forEach { (k,v) -> cr.setParameter(k,v) }
    // SUM gives null when no row matches, which counts as 0. The column must be integral for SUM
    // to yield a Long.
    return cr.singleResult as Long? ?: 0
}

/**
 * Same as the named-parameter sumBy, but the values are bound to ?1, ?2, ... in list order.
 */
fun <E: BaseEntity<*>> EntityManager.sumBy(kind: Class<E>, column:String, where: String, values: List<*>): Long {
    val cr = this.createQuery("SELECT SUM(${column}) FROM ${kind.name} WHERE $where")
    values.forEachIndexed { index, value -> cr.setParameter(index+1, value) }
    return cr.singleResult as Long? ?: 0
}

/**
 * A blank where gives a query with no WHERE clause. A null paging falls back to a default Paging.
 */
fun <E: BaseEntity<*>> EntityManager.findAll(kind: Class<E>, where: String, values: Map<String,*>, paging: Paging? = Paging()): List<E> {
    var orderBy = ""
    val lPaging = paging ?: Paging()
    // The sort text is checked by sortClause before it is placed in the ORDER BY clause. Text that
    // fails the check throws IllegalArgumentException before any query runs.
    if( !lPaging.sort.isNullOrBlank() ) {
        orderBy = "ORDER BY ${sortClause(lPaging.sort)}"
    }
    var lWhere = ""
    if( where.isNotBlank()) lWhere = "WHERE $where"
    val cr = this.createQuery("FROM ${kind.name} $lWhere $orderBy", kind)
    values.forEach { (k,v) -> cr.setParameter(k,v) }
    // Pages are 1-based. With page 3 and size 20 the offset is (3-1)*20 = 40. Page 0 or a negative
    // page clamps to offset 0, the same as page 1.
    cr.firstResult = Math.max(0, lPaging.page - 1) * lPaging.size
    cr.maxResults = lPaging.size
    return cr.resultList ?: emptyList()
}

/**
 * Takes no Paging, so it always returns at most the first 50 rows in whatever order the database
 * gives.
 */
fun <E: BaseEntity<*>> EntityManager.findAll(kind: Class<E>, where: String, values: List<*>): List<E> {
    var lWhere = ""
    if( where.isNotBlank()) lWhere = "WHERE $where"
    val cr = this.createQuery("FROM ${kind.name} $lWhere", kind)
    values.forEachIndexed { index, value -> cr.setParameter(index+1, value) }
    cr.firstResult = 0
    cr.maxResults = 50
    return cr.resultList ?: emptyList()
}

// "__E__" in the query is replaced by the entity class name
fun <E: BaseEntity<*>> EntityManager.findByQuery(kind: Class<E>, query: String, values: Map<String,*>, paging: Paging? = Paging()): List<E> {
    val lPaging = paging?: Paging()

    // Every occurrence of __E__ becomes the fully qualified class name. For example, "FROM __E__
    // x" becomes "FROM org.x.Foo x".
    val cr = this.createQuery(Regex("__E__").replace(query, kind.name), kind)
    values.forEach { (k,v) -> cr.setParameter(k,v) }
    // The check is a case-sensitive substring match. A query containing "JOIN" gets no offset or
    // limit at all, while one written with "join" in lower case is still paged.
    if(!query.contains("JOIN") ) {
        cr.firstResult = Math.max(0, lPaging.page - 1) * lPaging.size
        cr.maxResults = lPaging.size
    }
    return cr.resultList ?: emptyList()
}

fun <E: BaseEntity<*>> EntityManager.getByQuery(kind: Class<E>, query: String, values: List<*>): E? {
    val cr = this.createQuery(Regex("__E__").replace(query, kind.name), kind)
    values.forEachIndexed { index, value -> cr.setParameter(index+1, value) }
    return try {
        cr.singleResult
    } catch (e: NoResultException) {
        null
    }
}

/**
 * Maps each row to the dto type, so the query must select something assignable to O, such as a
 * constructor expression. The result is capped at 100 rows.
 */
fun <E: BaseEntity<*>, O> EntityManager.findByQuery(kind: Class<E>, dto: Class<O>, query: String, values: Map<String,*>): List<O> {
    val tq = this.createQuery(Regex("__E__").replace(query, kind.name) , dto)
    values.forEach { (k,v) -> tq.setParameter(k,v) }
    tq.maxResults = 100
    return tq.resultList ?: emptyList()
}

/**
 * The filter is first reduced to a WHERE fragment and its parameter map by the private
 * createQuery(filter). A null filter, or one whose fragment is blank, gives an unfiltered query.
 */
fun <E: BaseEntity<*>> EntityManager.findAll(kind: Class<E>, filter: EntityFilter?, paging:Paging? = Paging() ): List<E> {
    var orderBy = ""
    val lPaging = paging?: Paging()
    val query = createQuery(filter)
    if( !lPaging.sort.isNullOrBlank() ) {
        orderBy = "ORDER BY ${sortClause(lPaging.sort)}"
    }
    var lWhere = ""
    // query.first is the joined fragment and query.second is the map of p0, p1, ... to values.
    if( query!=null && !query.first.isBlank()) lWhere = "WHERE ${query.first}"
    val cr = this.createQuery("FROM ${kind.name} $lWhere $orderBy", kind)
    query?.second?.forEach { (k,v) -> cr.setParameter(k,v) }
    cr.firstResult = Math.max(0, lPaging.page-1)*lPaging.size
    cr.maxResults = lPaging.size
    return cr.resultList
}


/**
 * A single Cond becomes the WHERE clause with parameter p0. Sorting and paging follow the same
 * rules as findAll.
 */
fun <E: BaseEntity<*>> EntityManager.findByCond(kind: Class<E>, cond: Cond, paging:Paging? = Paging() ): List<E> {
    var orderBy = ""
    val lPaging = paging?: Paging()
    if( !lPaging.sort.isNullOrBlank() ) {
        orderBy = "ORDER BY ${sortClause(lPaging.sort)}"
    }
    val (where, values) = createCondition(cond)
    val cr = this.createQuery("SELECT e from ${kind.name} e WHERE $where $orderBy", kind)
    values.forEach { (k, v) -> cr.setParameter(k, v) }
    cr.firstResult = Math.max(0, lPaging.page-1)*lPaging.size
    cr.maxResults = lPaging.size
    return cr.resultList

}
fun <E: BaseEntity<*>> EntityManager.save(em: EntityManager, entity: E): E {
    em.persist(entity)
    val c = entity::class.java
    return this.get(c, entity.id!!)!!
}

/**
 * Bulk deletes every row of the entity's table with one JPQL statement.
 */
fun <E: BaseEntity<*>> EntityManager.deleteAll(kind: Class<E>) {
    this.createQuery("DELETE FROM ${kind.name}").executeUpdate()
}

inline fun <reified E: BaseEntity<*>> EntityManager.deleteAll() = deleteAll(E::class.java)

fun <E: BaseEntity<*>> EntityManager.get(kind: Class<E>, id: Any): E? = this.find(kind, id)

/**
 * Only NoResultException becomes null. More than one match still throws.
 */
fun <E: BaseEntity<*>> EntityManager.get(kind: Class<E>, cond: Cond): E? {
    val (where, values) = createCondition(cond)
    val cr = this.createQuery("SELECT e from ${kind.name} e WHERE $where", kind)
    values.forEach { (k,v) -> cr.setParameter(k,v) }
    return try {
        cr.singleResult
    } catch (e: NoResultException) {
        null
    }
}

/**
 * Each Cond is passed its list position, so the fragments bind p0, p1, ... and their values never
 * overwrite each other in the shared map.
 */
fun <E: BaseEntity<*>> EntityManager.getBy(kind: Class<E>, conds: Conds): E? {
    val values = mutableMapOf<String,Any?>()
    // The join word ("AND" or "OR") goes between fragments, with a space on each side.
    val where = conds.get().mapIndexed { i, c ->
        val (q, v)= createCondition(c, i)
        values.putAll(v)
        q
    }.joinToString(" ${conds.join} ")
    val cr = this.createQuery("SELECT e from ${kind.name} e WHERE $where", kind)
    values.forEach { (k,v) -> cr.setParameter(k,v) }
    return try {
        cr.singleResult
    } catch (e: NoResultException) {
        null
    }
}

/**
 * JPQL COUNT returns a Long, which is why the result is cast directly.
 */
fun <E: BaseEntity<*>> EntityManager.count(kind: Class<E>): Long {
    val query = this.createQuery("SELECT COUNT(e) from ${kind.name} e")
    return query.singleResult as Long
}

fun <E: BaseEntity<*>> EntityManager.count(kind: Class<E>, cond: Cond): Long {
    val (where, values) = createCondition(cond)
    val cr = this.createQuery("SELECT COUNT(e) from ${kind.name} e WHERE $where")
    values.forEach { (k,v) -> cr.setParameter(k,v) }
    return cr.singleResult as Long
}

inline fun <reified E: BaseEntity<*>> EntityManager.count(): Long = this.count(E::class.java)

/**
 * A blank where counts every row. The fragment may use the alias e.
 */
fun <E: BaseEntity<*>> EntityManager.count(kind: Class<E>, where: String, params: Map<String,*>): Long {
    var lWhere = ""
    if(where.isNotBlank()) lWhere = "WHERE $where"
    val cr = this.createQuery("SELECT COUNT(e) from ${kind.name} e $lWhere")
    params.forEach { (t, u) -> cr.setParameter(t, u) }
    return cr.singleResult as Long
}

fun <E: BaseEntity<*>> EntityManager.count(kind: Class<E>, where: String, values: List<*>): Long {
    var lWhere = ""
    if(where.isNotBlank()) lWhere = "WHERE $where"
    val cr = this.createQuery("SELECT COUNT(e) from ${kind.name} e $lWhere")
    values.forEachIndexed { index, value -> cr.setParameter(index+1, value) }
    return cr.singleResult as Long
}

inline fun <reified E: BaseEntity<*>> EntityManager.count(where: String, params: Map<String,*>) = count(E::class.java, where, params)

fun <E: BaseEntity<*>> EntityManager.delete(kind: Class<E>, id: Any) {
    // When no entity has this id, nothing is removed.
    this.get(kind, id)?.let { this.remove(it) }
}

inline fun <reified E: BaseEntity<*>> EntityManager.delete(id: Any) = delete(E::class.java, id)

/**
 * Accepts one or more comma-separated identifiers, which may be dotted paths, each optionally
 * followed by ASC or DESC in any case. For example, "name desc, e.id" passes, but "name; drop"
 * does not.
 */
private val SORT_EXPRESSION = Regex(
    """[A-Za-z_][A-Za-z0-9_.]*(\s+(?i:ASC|DESC))?(\s*,\s*[A-Za-z_][A-Za-z0-9_.]*(\s+(?i:ASC|DESC))?)*"""
)

/**
 * Null or blank input trims to an empty string, which fails the pattern. Callers only reach this
 * when sort is not blank.
 */
private fun sortClause(sort: String?): String {
    val value = sort.orEmpty().trim()
    require(SORT_EXPRESSION.matches(value)) { "Invalid sort expression" }
    return value
}

/**
 * Returns null for a null filter. Otherwise it returns the fragments from toConditions joined by
 * the filter's join word, together with their merged parameter values.
 */
private fun createQuery(filter: EntityFilter?): Pair<String, Map<String,Any?>>? {
    if( filter==null ) return null
    val values = mutableMapOf<String,Any?>()

    val conds = filter.toConditions()
    val query = conds.get().mapIndexed { i, c ->
        val (q, v)= createCondition(c, i)
        values.putAll(v)
        q
    }.joinToString(" ${conds.join} ")

    return query to values
}

/**
 * Each parameter is named after the condition's position, so conditions on one property, or on a
 * property path, each bind their own value.
 */
private fun createCondition(cond: Cond, index: Int = 0): Pair<String,MutableMap<String,Any?>> {
    val values = mutableMapOf<String,Any?>()
    // Positions 0 and 1 give parameters p0 and p1, which appear in the fragment as :p0 and :p1.
    val name = "p$index"
    val q = when (cond.op) {
        Operator.EQ -> {
            values[name] = cond.value
            "${cond.propery} = :$name"
        }
        Operator.EQI -> {
            // The value is upper-cased with the default locale to match the UPPER() applied to the
            // column. Together these make the comparison case-insensitive.
            values[name] = cond.value.toString().uppercase(Locale.getDefault())
            "UPPER(${cond.propery}) = :$name"
        }
        Operator.LIKE -> {
            values[name] = cond.value
            "${cond.propery} like :$name"
        }
        Operator.IN -> {
            values[name] = cond.value
            "${cond.propery} IN :$name"

        }
        // Binds no parameter, so the returned map is empty and cond.value is ignored.
        Operator.IS_TRUE -> {
            "${cond.propery} IS TRUE"
        }
        else -> {
            TODO("Unknown operation: ${cond.op}")
        }
    }
    return q to values
}
