/*
 * Writes an EntityId as a plain JSON string holding its value; when the id or its value is null,
 * nothing is written.
 */
package org.evvabex.core.domain.support

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import org.evvabex.core.domain.repository.EntityId

class EntityIdSerializer : JsonSerializer<EntityId>() {
    override fun serialize(
        value: EntityId?,
        gen: JsonGenerator,
        serializers: SerializerProvider?,
    ) {
        value?.value?.let { gen.writeString(value.value ) }
    }
}
