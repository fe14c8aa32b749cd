/*
 * Builds test instances of arbitrary classes by reflection, filling their non-static, non-entity
 * fields with fake values and checking that each value reads back unchanged. The Class-based mock
 * chooses how to construct the object (enum constant, no-arg constructor or one-argument
 * constructor), then gathers bean-validation bounds for each field and asks valueOf for a value.
 * valueOf maps numbers, booleans, dates and strings to Faker generators, choosing string content
 * from the field name. It hands any other type back to mock, so nested beans are built
 * recursively. The owning class's lowercase simple name travels in a context map so valueOf can
 * use it as a hint.
 */
package org.evvabex.domain.test

import com.github.javafaker.Faker
import java.lang.reflect.Field
import java.util.Date
import java.util.concurrent.TimeUnit
import javassist.Modifier
import javax.persistence.Entity
import kotlin.reflect.KClass
import kotlin.reflect.jvm.kotlinProperty
import org.apache.commons.lang3.ClassUtils
import org.apache.commons.lang3.reflect.FieldUtils
import org.junit.Assert
import org.evvabex.core.domain.repository.EntityId
import org.slf4j.LoggerFactory
import org.springframework.core.annotation.AnnotationUtils

/**
 * Creates beans filled with fake values using reflection.
 */
object BeanFactory {

    private val faker = Faker()
    private val logger = LoggerFactory.getLogger(BeanFactory::class.java)!!

    private inline fun <reified T : Any> mock(): T? {
        return mock(T::class)
    }

    /**
     * Delegates to the Class overload; name, when given, replaces a field called value and seeds
     * the argument of a one-argument constructor.
     */
    fun <T : Any> mock(kind: KClass<T>, name: String? = null): T? {
        return mock(kind.java, name)
    }

    /**
     * Looks on the Java field first, then on the Kotlin property, then on its getter; the first
     * match wins, and null means none of them carries the annotation.
     */
    private inline fun <reified E : Annotation> findAnnotation(field: Field): E? {
        return AnnotationUtils.getAnnotation(field, E::class.java)
            ?: field.kotlinProperty?.annotations?.find { it is E } as E?
            ?: field.kotlinProperty?.getter?.annotations?.find { it is E } as E?
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> mock(kind: Class<T>, name: String? = null): T? {
        val context = mutableMapOf<String, Any?>(
            "parent" to kind.simpleName.toLowerCase()
        )

        // Enums get their first constant; an enum with no constants makes first() throw.
        if (kind.isEnum) {
            return kind.enumConstants.first()
        }

        // Types valueOf does not handle itself, such as Short, Byte, Char or interfaces like
        // collections, end up here and yield null.
        if (ClassUtils.isPrimitiveOrWrapper(kind) || kind.isInterface) {
            return null
        }

        var fields = FieldUtils.getAllFields(kind).filter { !Modifier.isStatic(it.modifiers) }

        // A class without instance fields is built through a one-argument constructor, and null
        // comes back when it has none.
        if (fields.isEmpty() && kind.constructors.isNotEmpty()) {
            return singleArgInstance(kind, name, context) as T?
        }
        // Only public constructors are searched; without a public no-arg one, the one-argument
        // route is used and field filling is skipped.
        val model = kind.constructors.find { it.parameters.isEmpty() }?.newInstance() ?: run { return singleArgInstance(kind, name, context) as T? }

        // Fields typed as a JPA entity are left at their constructor defaults, so related entities
        // are never generated.
        fields = fields.filter {
            ClassUtils.isPrimitiveOrWrapper(it.type) || !it.type.isAnnotationPresent(
                Entity::class.java
            )
        }

        for (field in fields) {
            field.setAccessible(true)
            var lName = field.name
            // A field named value takes the caller's hint, so a one-field class reached through a
            // field called email still gets an email address.
            if (lName == "value" && name != null)
                lName = name

            // Later annotations overwrite earlier keys: Min replaces the min from Size or
            // PositiveOrZero, and Max replaces the max from Size.
            val constraints = mutableMapOf<String, Any?>()
            findAnnotation<javax.validation.constraints.Size>(field)?.let {
                constraints["min"] = it.min
                // Size.max defaults to Int.MAX_VALUE; only a maximum that is set is recorded.
                if (it.max != Int.MAX_VALUE) constraints["max"] = it.max
            }
            findAnnotation<javax.validation.constraints.PositiveOrZero>(field)?.let {
                constraints["min"] = 0
            }
            findAnnotation<javax.validation.constraints.Min>(field)?.let {
                constraints["min"] = it.value.toInt()
            }
            findAnnotation<javax.validation.constraints.Max>(field)?.let {
                constraints["max"] = it.value.toInt()
            }
            val value = valueOf(field.type, lName, constraints = constraints, context = context)

            field.set(model, value)

            // Reading the field back must give an equal value, or the assertion fails the test,
            // naming the class and field.
            Assert.assertEquals(
                "Invalid setter/getter ${kind.simpleName}.${field.name}",
                value, field.get(model)
            )

            // Booleans are flipped once more so both values go through the field
            if (value is Boolean) {
                field.set(model, !value)
                Assert.assertEquals(
                    "Invalid setter/getter ${kind.simpleName}.${field.name}",
                    !value, field.get(model)
                )
            }
        }
        return model as T?
    }

    /**
     * Uses the first public constructor with exactly one parameter and generates its argument from
     * the parameter type, with the name hint falling back to the class's simple name; null when no
     * such constructor exists.
     */
    private fun singleArgInstance(kind: Class<*>, name: String?, context: MutableMap<String, Any?>): Any? {
        val constructor =  kind.constructors.find { it.parameters.size == 1 }
        if (constructor != null)
            return constructor.newInstance(
                valueOf(constructor.parameters.first().type, name ?: kind.simpleName, context = context)
            )

        return null;
    }

    private fun url(value: String): String {
        return if (value.startsWith("http")) value else "https://$value"

    }

    private fun image(value: String): String {
        return if (value.contains(Regex("png|gif|jpe?g"))) url(value)
        else if (value.endsWith("/")) url(value + "image.png")
        else url("$value/image.png")
    }

    /**
     * Picks a generator by exact type. With Min 5 and Max 10, an Int draws nextLong(6) and adds 5,
     * giving 5 to 10.
     */
    private fun valueOf(kind: Class<*>, name: String? = null, constraints: Map<String, Any?> = mapOf(), context: Map<String, Any?> = mapOf()): Any? {
        val parentContext = (context["parent"] as String?) ?: ""
        // Id types always come back null.
        if (EntityId::class.java.isAssignableFrom(kind) ) {
            return null;
        } else if (kind == Int::class.javaObjectType  || kind == Int::class.javaPrimitiveType)
            // Defaults cover 0 to Int.MAX_VALUE - 1 when no constraints are given. The range's size
            // is counted as a Long, so a negative min without a max does not overflow it.
            return (constraints["min"] as Int? ?: 0).let { min ->
                (min + faker.random().nextLong(
                    (constraints["max"] as Int? ?: Int.MAX_VALUE - 1).toLong() - min + 1
                )).toInt()
            }
        else if (kind == Long::class.javaObjectType  || kind == Long::class.javaPrimitiveType)
            // Long, Double and Float ignore constraints; doubles and floats come from nextDouble,
            // so they lie in [0, 1).
            return faker.random().nextLong()
        else if (kind == Double::class.javaObjectType  || kind == Double::class.javaPrimitiveType)
            return faker.random().nextDouble()
        else if (kind == Float::class.javaObjectType  || kind == Float::class.javaPrimitiveType)
            return faker.random().nextDouble().toFloat()
        else if (kind == Boolean::class.javaObjectType  || kind == Boolean::class.javaPrimitiveType)
            return faker.random().nextBoolean()
        else if (kind == Date::class.java)
            // Dates fall within the next ten days.
            return faker.date().future(10, TimeUnit.DAYS)
        else if (kind == String::class.java) {
            // Checks run in order and the first match wins: last4 is tested before lastname, which
            // comes before the general name check, and imageUrl yields an image rather than a
            // plain URL.
            if (!name.isNullOrBlank()) {
                val n = name.toLowerCase()
                if (n.contains("email"))
                    return faker.internet().emailAddress()
                if (n.contains("image|logo".toRegex()))
                    return image(faker.internet().image())
                if (n.contains("url"))
                    return if(n.contains("business")) url(faker.company().url()) else url(faker.internet().url())
                if (n.contains("uuid"))
                    return faker.internet().uuid()
                if (n.contains("password"))
                    return faker.internet().password()
                if (n.contains("avatar|picture".toRegex()))
                    return image(faker.internet().avatar())
                // This check uses the original case, so shipIp matches but zip does not.
                if (name.contains("Ip"))
                    return faker.internet().ipV4Address()
                if (n.contains("city"))
                    return faker.address().cityName()
                if (n.contains("country"))
                    return faker.address().countryCode()
                if (n.contains("firstname"))
                    return faker.address().firstName()
                if (n.contains("last4"))
                    return faker.number().digits(4)
                if (n.contains("lastname"))
                    return faker.address().lastName()
                if (n.contains("username"))
                    return faker.name().username()
                if (n.contains("name"))
                    return if(n.contains("business")) faker.company().name() else faker.name().fullName()
                if (n.contains("latitude"))
                    return faker.address().latitude()
                if (n.contains("longitude"))
                    return faker.address().longitude()
                if (n.contains("address"))
                    return faker.address().fullAddress()
                // A field called number counts as a phone when its owning class name contains
                // phone; only the digits are kept.
                if (n.contains("phone")  || (n.contains("number") && parentContext.contains("phone")))
                    return faker.phoneNumber().cellPhone().replace("[^0-9]".toRegex(), "")
                // Ends-with checks come last, so any leftover name ending in id, such as userid,
                // becomes a UUID.
                if (n.endsWith("id"))
                    return faker.internet().uuid()
                if (n.endsWith("key"))
                    return faker.crypto().sha1()
                logger.debug("Unknown name generator: " + n)
            }
            // Without a name match, Size, Min or Max bound the string length, both ends included,
            // defaulting to 0 and 100; a min above the default max gives exactly min characters.
            if (constraints.isNotEmpty() && (constraints.containsKey("min") || constraints.containsKey("max"))) {
                // With only Min 150, this asks for characters(150, 151), giving exactly 150
                // characters.
                val min = constraints["min"]?.toString()?.toInt() ?: 0
                return faker.lorem().characters(
                    min,
                    maxOf(constraints["max"]?.toString()?.toInt() ?: 100, min) + 1
                )
            }
            // Strings with no name match and no bounds get a lorem sentence.
            return faker.lorem().sentence()
        }
        // Any other type is built as a nested bean through mock, with the field name passed on and
        // a fresh context naming the nested class.
        return mock(kind, name)
    }
}
