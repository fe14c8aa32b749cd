/*
 * Adds deleting, saving and updating to the read queries. The beforeSave, afterSave and postUpdate
 * hooks are empty by default, so an implementation overrides only the ones it uses.
 */
package org.evvabex.core.domain.repository

import org.evvabex.commons.annotations.KotlinAllOpen

@KotlinAllOpen
interface Repository<E : BaseEntity<ID>, ID : EntityId> : QueryRepository<E, ID> {

    /** 削除 */
    fun delete(id: ID)
    fun deleteAll()
    fun deleteBy(where: String, values: Map<String, Any?>): Int
    fun delete(entity: E)

    /** 保存 */
    fun save(entity: E): E
    fun save(entity: List<E>): List<E>

    /** 更新 */
    fun update(entity: E): E

    /** トリガー系（必要なときだけ実装）*/
    fun beforeSave(entity: E, isNew: Boolean) {}
    fun afterSave(entity: E, isNew: Boolean) {}
    fun postUpdate() {}

}
