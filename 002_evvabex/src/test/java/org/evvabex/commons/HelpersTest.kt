/*
 * Checks small helpers by what they produce: MapConverter's JSON column, BookId in JSON,
 * IDs.create and IDs.short, BCryptPasswordEncoder, and SLF4JLogger, whose events a Logback
 * ListAppender captures.
 */
package org.evvabex.commons

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender

import org.evvabex.core.adapter.books.BookId
import org.evvabex.core.domain.repository.IDs
import org.evvabex.core.domain.repository.MapConverter
import org.evvabex.logging.adapter.SLF4JLogger
import org.evvabex.seucurity.crypto.adapter.BCryptPasswordEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.slf4j.LoggerFactory

class HelpersTest {
    data class Loan(val reader: String, val book: BookId)
    data class Shelf(val ids: List<BookId>, val byName: Map<String, BookId>)

    @Test
    fun mapConverterStoresJson() {
        val converter = MapConverter()
        /**
         * The column is JSON that parses back to the same map; null stays null both ways.
         */
        val column = converter.convertToDatabaseColumn(mapOf("title" to "Dune", "tags" to listOf("sf")))!!
        assertEquals(mapOf("title" to "Dune", "tags" to listOf("sf")), JSON.deserialize(column, Map::class))
        assertEquals(mapOf("title" to "Dune", "tags" to listOf("sf")), converter.convertToEntityAttribute(column))
        assertNull(converter.convertToDatabaseColumn(null))
        assertNull(converter.convertToEntityAttribute(null))
    }

    @Test
    fun entityIdIsItsStringValue() {
        // BookId is written as a bare JSON string, also as a field, list element and map value.
        assertEquals("\"b1\"", JSON.serialize(BookId("b1")))
        assertEquals(BookId("b1"), JSON.deserialize("\"b1\"", BookId::class))
        val loan = Loan("ann", BookId("b1"))
        val json = JSON.serialize(loan)
        assertEquals("""{"reader":"ann","book":"b1"}""", json)
        assertEquals(loan, JSON.deserialize(json, Loan::class))
        val shelf = Shelf(listOf(BookId("b1"), BookId("b2")), mapOf("dune" to BookId("b3")))
        assertEquals(shelf, JSON.deserialize(JSON.serialize(shelf), Shelf::class))
    }

    @Test
    fun idsAreFreshAndPrefixed() {
        val long = IDs.create("u_")
        // A long id is the prefix plus 32 lowercase hex digits, new on each call.
        assertTrue(long, long.matches(Regex("u_[0-9a-f]{32}")))
        assertNotEquals(long, IDs.create("u_"))
        val short = IDs.short("s_", "pepper")
        // A salted short id keeps the prefix, stays under 20 characters and also changes per call.
        assertTrue(short, short.startsWith("s_") && short.length < 20)
        assertNotEquals(short, IDs.short("s_", "pepper"))
    }

    @Test
    fun passwordsHashAndVerify() {
        val hashed = BCryptPasswordEncoder.hash("secret")
        assertNotEquals("secret", hashed)
        assertTrue(BCryptPasswordEncoder.verify("secret", hashed))
        // Verification is case-sensitive.
        assertFalse(BCryptPasswordEncoder.verify("Secret", hashed))
    }

    @Test
    fun loggerWritesEachLevelUnderItsDomain() {
        // The cast holds only with Logback bound to SLF4J.
        val target = LoggerFactory.getLogger("orders") as Logger
        val events = ListAppender<ILoggingEvent>().also { it.start() }
        // DEBUG lets the debug call reach the appender.
        target.level = Level.DEBUG
        target.addAppender(events)
        val failure = IllegalStateException("boom")
        SLF4JLogger("orders").apply {
            debug("d")
            log("i")
            warning("w")
            error("e")
            error("x", failure)
        }
        // log goes out as INFO and warning as WARN.
        assertEquals(listOf("DEBUG d", "INFO i", "WARN w", "ERROR e", "ERROR x"), events.list.map { "${it.level} ${it.message}" })
        // The throwable travels with the last event.
        assertEquals("boom", events.list.last().throwableProxy.message)
    }
}
