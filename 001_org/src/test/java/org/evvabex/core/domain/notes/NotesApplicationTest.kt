/*
 * Starts NotesApplication in the notes_app_test schema and checks that the notes evolution ran
 * during start-up, then that findAllByQuery matches every criteria entry by equality and orders by
 * the given property.
 */
package org.evvabex.core.domain.notes

import org.evvabex.core.domain.DomainState
import org.evvabex.core.domain.TestSchema
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.context.ApplicationContext
import org.springframework.test.context.junit4.SpringRunner

@RunWith(SpringRunner::class)
@SpringBootTest(classes = [NotesApplication::class], properties = ["spring.datasource.hikari.schema=notes_app_test"])
class NotesApplicationTest {
    companion object {
        @ClassRule @JvmField
        val schema = TestSchema("notes_app_test")
    }

    @Autowired
    lateinit var context: ApplicationContext

    @Autowired
    lateinit var notes: NoteRepository

    @Test
    fun migratesAtStartUp() {
        // getBean throws when no DomainState bean exists, failing the test.
        context.getBean(DomainState::class.java)
        // Only change set 1 by "notes" is recorded.
        assertEquals(listOf(listOf("1", "notes")), schema.query("SELECT id, author FROM databasechangelog"))
        assertEquals(listOf("id", "title", "author"), schema.query(
            "SELECT column_name FROM information_schema.columns WHERE table_schema = ? AND table_name = 'notes' ORDER BY ordinal_position", schema.name
        ).map { it[0] })
    }

    @Test
    fun findsByCriteria() {
        // Four notes, three by ann, saved out of title order.
        notes.saveAll(listOf(Note(title = "b", author = "ann"), Note(title = "a", author = "ann"), Note(title = "a", author = "bob"), Note(title = "c", author = "ann")))
        // Both entries must match, so only one of the two "a" notes qualifies.
        assertEquals(listOf("a ann"), notes.findAllByQuery(mapOf("title" to "a", "author" to "ann"), null).map { "${it.title} ${it.author}" })
        // Sorted by title although saved as b, a, c.
        assertEquals(listOf("a", "b", "c"), notes.findAllByQuery(mapOf("author" to "ann"), "title").map { it.title })
        // Clears the rows, since the schema lives for the whole class.
        notes.deleteAll()
    }
}
