/*
 * Defines a JPA mapped superclass whose embedded EntityId is the primary key, with an
 * optimistic-locking version column; Jackson ignores Hibernate proxy fields.
 */
package org.evvabex.core.domain.repository

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import javax.persistence.Column
import javax.persistence.Embedded
import javax.persistence.Id
import javax.persistence.MappedSuperclass
import javax.persistence.Version

import org.evvabex.commons.annotations.KotlinAllOpen

@KotlinAllOpen
@MappedSuperclass
@JsonIgnoreProperties("hibernateLazyInitializer", "handler")
abstract class BaseEntity<ID : EntityId>(
    @Id
    @Embedded
    val id: ID? = null,
) {
    /**
     * JPA increments this on each update and rejects writes made from a stale version.
     */
    @Version
    @Column(name = "_version")
    internal var version: Int? = 0
}
