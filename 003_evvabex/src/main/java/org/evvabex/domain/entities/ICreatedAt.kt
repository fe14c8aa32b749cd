package org.evvabex.domain.entities

import java.util.Date

/**
 * An entity that records when it was created.
 */
interface ICreatedAt {
    val createdAt: Date?
}
