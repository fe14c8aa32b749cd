/*
 * JPA entity with validation bounds that the kit's tests mock, persist and check. Its created
 * method sets createdAt just before the first insert.
 */
package org.evvabex.domain.test.beans

import java.util.Date

import javax.persistence.Column
import javax.persistence.Embeddable
import javax.persistence.Embedded
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.PrePersist
import javax.validation.constraints.Max
import javax.validation.constraints.Min
import javax.validation.constraints.Size

import org.evvabex.domain.entities.ICreatedAt
import org.evvabex.domain.entities.IEntity

enum class Status { NEW, USED }

@Embeddable
class EmailAddress(@Column(name = "email") var value: String = "")

@Entity
class Gadget : IEntity<Long>, ICreatedAt {
    @Id
    @GeneratedValue
    override var id: Long? = null

    /**
     * testBean is expected to keep the label between 3 and 20 characters, a range the default
     * value already meets.
     */
    @Size(min = 3, max = 20)
    var label: String = "gadget"

    @Min(1)
    @Max(5)
    var rating: Int = 1

    var homeUrl: String = ""

    @Embedded
    var email: EmailAddress = EmailAddress()

    /**
     * Stored as the constant's name, not its ordinal.
     */
    @Enumerated(EnumType.STRING)
    var status: Status = Status.USED

    override var createdAt: Date? = null

    @PrePersist
    fun created() {
        createdAt = Date()
    }
}
