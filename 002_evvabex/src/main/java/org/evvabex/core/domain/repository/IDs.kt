/*
 * Builds string identifiers, each starting with an optional prefix.
 */
package org.evvabex.core.domain.repository

import com.fasterxml.uuid.Generators

import org.evvabex.commons.GUID

object IDs {
    fun  create (prefix: String = ""): String {
        val builder = StringBuilder()
        builder.append(prefix)
        // A random UUID with its four dashes removed leaves 32 hex characters, so prefix usr_
        // gives a 36-character id.
        val uuid = Generators.randomBasedGenerator().generate().toString()
        builder.append(uuid.replace("-", ""))
        return builder.toString()
    }

    fun short(prefix: String = "", salt: String = "" ): String {
        return prefix + GUID.hashId(salt)
    }
}
