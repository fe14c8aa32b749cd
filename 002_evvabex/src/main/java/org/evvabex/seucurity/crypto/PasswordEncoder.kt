/*
 * Contract for hashing passwords and checking raw input against stored hashes.
 */
package org.evvabex.seucurity.crypto

interface PasswordEncoder {
    fun hash(raw: String): String
    fun verify(raw: String, hashed: String): Boolean
}
