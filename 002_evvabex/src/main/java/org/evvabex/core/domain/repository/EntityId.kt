/*
 * Declares the contract for typed entity identifiers: a serializable string value that Jackson
 * writes and reads through the custom EntityIdSerializer and EntityIdDeserializer.
 */
package org.evvabex.core.domain.repository

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize

import java.io.Serializable

import javax.persistence.MappedSuperclass

import org.evvabex.core.domain.support.EntityIdDeserializer
import org.evvabex.core.domain.support.EntityIdSerializer

@JsonSerialize(using = EntityIdSerializer::class)
@JsonDeserialize(using = EntityIdDeserializer::class)
@MappedSuperclass
interface EntityId : Serializable {
    val value: String
}
