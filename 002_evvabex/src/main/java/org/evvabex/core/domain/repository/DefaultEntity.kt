/*
 * Adds to BaseEntity a creation timestamp that JPA fills in just before the first insert and never
 * changes on updates.
 */
package org.evvabex.core.domain.repository

import java.util.Date

import javax.persistence.Column
import javax.persistence.MappedSuperclass
import javax.persistence.PrePersist
import javax.persistence.Temporal
import javax.persistence.TemporalType

@MappedSuperclass
abstract class DefaultEntity<ID : EntityId>(override val id: ID? = null) : BaseEntity<ID>(id = id) {
    @Column(updatable = false, name = "created_at")
    @Temporal(TemporalType.TIMESTAMP)
    var createdAt: Date? = null

    @PrePersist
    protected fun onPrePersist() {
        // Overwrites any value set earlier, so it records the insert time.
        this.createdAt = Date()
    }

}
