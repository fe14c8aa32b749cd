/*
 * Logging contract that adapters implement, with an optional throwable on errors.
 */
package org.evvabex.logging

interface LogService {
    fun log(message: String)
    fun debug(message: String)
    fun error(message: String)
    fun error(message: String, e: Throwable)
    fun warning(message: String)
}
