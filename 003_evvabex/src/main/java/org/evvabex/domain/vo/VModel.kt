package org.evvabex.domain.vo

/**
 * A value object that wraps one value, such as an id.
 */
interface VModel<T> {
    val value: T
}
