package org.evvabex.core.domain.support

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.BeanProperty
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.deser.ContextualDeserializer
import org.evvabex.core.domain.repository.EntityId
import kotlin.reflect.KClass

class EntityIdDeserializer : JsonDeserializer<EntityId>(), ContextualDeserializer {
    /**
     * Set only by createContextual; calling deserialize on an instance that has not gone through
     * it throws.
     */
    lateinit var valueType: KClass<EntityId>

    override fun createContextual(
        ctxt: DeserializationContext,
        property: BeanProperty?,
    ): JsonDeserializer<*> {
        // The type comes from the context, which is the id class itself for a root value, a
        // property, or the elements of a list or map. A fresh instance is always returned, so the
        // shared one never holds a type.
        return EntityIdDeserializer().apply { valueType = ctxt.contextualType.rawClass.kotlin as KClass<EntityId> }
    }

    override fun deserialize(
        jsonParser: JsonParser,
        context: DeserializationContext,
    ): EntityId {
        val value = context.readValue(jsonParser, String::class.java) as String
        // The JSON value is read as a string and passed to the first constructor, which must take
        // a single String.
        return valueType.constructors.first().call(value)
    }
}
