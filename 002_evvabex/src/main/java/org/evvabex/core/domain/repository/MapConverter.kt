/*
 * Stores a string-keyed map as a JSON text column and reads it back for JPA, passing null through
 * unchanged both ways.
 */
package org.evvabex.core.domain.repository

import javax.persistence.AttributeConverter

import org.evvabex.commons.JSON

class MapConverter: AttributeConverter<Map<String, Any>?, String?> {
    override fun convertToDatabaseColumn(attribute: Map<String, Any>?): String? {
        return if (attribute == null) null else JSON.serialize(attribute)
    }

    override fun convertToEntityAttribute(dbData: String?): Map<String, Any>? {
        if (dbData == null) return null
        val obj = JSON.deserialize(dbData, Map::class)
        // The cast is unchecked, so value types are not verified here.
        @Suppress("UNCHECKED_CAST")
        return obj as Map<String, Any>
    }
}
