/*
 * Singleton adapter delegating hashing and verification to Spring Security's BCrypt encoder.
 */
package org.evvabex.seucurity.crypto.adapter

import org.evvabex.seucurity.crypto.PasswordEncoder

object BCryptPasswordEncoder: PasswordEncoder {
    private val instance = org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder()

    override fun hash(raw: String): String {
        return instance.encode(raw)!!
    }

    override fun verify(raw: String, hashed: String): Boolean {
        // BCrypt salts each hash, so compare with verify, not string equality.
        return instance.matches(raw, hashed)
    }
}
