package org.evvabex.commons

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import kotlin.reflect.KClass

object JSON {
    /**
     * Jackson with its Kotlin module; properties that the target class lacks are ignored.
     */
    internal val mapper: ObjectMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    fun serialize(value: Any): String = mapper.writeValueAsString(value)

    fun <T : Any> deserialize(json: String, kind: KClass<T>): T = mapper.readValue(json, kind.java)
}
