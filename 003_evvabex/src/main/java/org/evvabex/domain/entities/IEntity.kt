package org.evvabex.domain.entities

/**
 * An entity with an id that the test kit can clear before it persists a mock.
 */
interface IEntity<ID> {
    var id: ID?
}
