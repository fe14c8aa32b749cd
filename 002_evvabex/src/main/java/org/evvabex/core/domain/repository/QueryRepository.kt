/*
 * Declares read access to entities keyed by an EntityId: listing by condition, filter and paging,
 * counting, single lookup and detaching. Default members reduce to abstract ones, so isEmpty uses
 * count, findById uses get(id), and first takes a one-item page sorted by defaultSort, which is
 * "id" unless overridden.
 */
package org.evvabex.core.domain.repository

import org.evvabex.commons.annotations.KotlinAllOpen

@KotlinAllOpen
interface QueryRepository<E : BaseEntity<ID>, ID : EntityId> {

    /** すべて取得 */
    fun findAll(paging: Paging? = Paging(sort = defaultSort)): List<E>
    fun findAll(cond: Cond, paging: Paging? = Paging(sort = defaultSort)): List<E>

    /** フィルター付き一覧取得 */
    fun findAll(filter: EntityFilter? = null, paging: Paging? = Paging(sort = defaultSort)): List<E>

    /** 件数取得 */
    fun count(): Long
    fun count(cond: Cond): Long

    /** 空判定 */
    fun isEmpty(): Boolean = count() == 0L

    /** ID 指定取得 */
    fun get(id: ID): E?
    fun get(cond: Cond): E?
    fun findById(id: ID): E? = get(id)

    /** 先頭 1 件のみ取得 */
    fun first(paging: Paging? = Paging(0, 1, defaultSort)): E? = findAll(paging).firstOrNull()

    /** デフォルトソート順 */
    val defaultSort: String
        get() = "id"

    /** 永続化コンテキストから detach */
    fun detach(entity: E? = null)
    fun detach(entities: List<E>): List<E>

}
