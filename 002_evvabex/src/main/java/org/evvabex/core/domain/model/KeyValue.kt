/*
 * Pairs a string key with an optional value that defaults to null.
 */
package org.evvabex.core.domain.model

data class KeyValue(val key: String, val value: Any? = null)
