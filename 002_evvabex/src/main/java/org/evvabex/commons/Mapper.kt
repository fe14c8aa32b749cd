package org.evvabex.commons

import kotlin.reflect.KClass

/**
 * Copies a model into another class through its JSON properties, as JSON writes and reads them.
 * Null stays null.
 */
@Suppress("UNCHECKED_CAST")
object Mapper {
    fun <O> map(input: Any?, kind: Class<O>): O = input?.let { JSON.mapper.convertValue(it, kind) } as O

    fun <O> map(input: Any?, kind: KClass<*>): O = map(input, kind.java) as O

    fun <O> map(input: List<*>, kind: KClass<*>): List<O> = input.map { map<O>(it, kind) }
}
