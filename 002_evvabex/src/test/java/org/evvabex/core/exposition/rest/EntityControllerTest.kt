/*
 * Calls an EntityController subclass for books directly, without HTTP, over a BookStore in its own
 * schema. Input may be a map or a BookView, and results come back as the BookView named by dtoOut.
 */
package org.evvabex.core.exposition.rest

import org.evvabex.core.adapter.BookStore
import org.evvabex.core.adapter.EntityManagerFactory
import org.evvabex.core.adapter.LiquibaseRunner
import org.evvabex.core.adapter.TestDatabase
import org.evvabex.core.adapter.books.Book
import org.evvabex.core.adapter.books.BookFilter
import org.evvabex.core.adapter.books.BookId
import org.evvabex.core.adapter.books.BookView
import org.evvabex.core.adapter.inTransaction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test

/**
 * Makes the controller's protected do-methods callable from the test.
 */
class BookController(store: BookStore) : EntityController<Book, BookId>(store) {
    override val dtoOut = BookView::class

    fun list() = doList()
    fun get(id: String) = doGet(id)
    fun save(model: Any) = doSave(model)
    fun update(id: String, model: Any) = doUpdate(id, model)
    fun remove(id: String) = doRemove(id)
    fun filter(filter: BookFilter) = doFilterInternal(filter)
}

class EntityControllerTest {
    companion object {
        @ClassRule @JvmField
        val db = TestDatabase("entity_controller_test")

        @BeforeClass @JvmStatic
        fun setUp() = LiquibaseRunner.run(db.dataSource, "db/books.xml")
    }

    @Test
    fun servesEntitiesAsViews() {
        val em = EntityManagerFactory.create(db.config, listOf("org.evvabex.core.adapter.books"))
        val controller = BookController(BookStore(em))

        // A plain map of property values is accepted as input, and the saved book comes back as a
        // view.
        val saved = em.inTransaction { controller.save(mapOf("id" to "b1", "title" to "Dune", "pages" to 412)) }
        assertEquals(BookView("b1", "Dune", 412), saved)
        em.inTransaction { controller.save(BookView("b2", "Emma", 320)) }
        // Cleared so that get and list read rows from the database rather than from memory.
        em.clear()

        assertEquals(BookView("b2", "Emma", 320), controller.get("b2"))
        assertEquals(listOf("b1", "b2"), controller.list().map { (it as BookView).id })
        // The body's id is other, yet the result keeps b2, because the id passed to update decides
        // which book changes.
        val updated = em.inTransaction { controller.update("b2", BookView("other", "Persuasion", 250)) }
        assertEquals(BookView("b2", "Persuasion", 250), updated)
        assertEquals(listOf(BookView("b2", "Persuasion", 250)), controller.filter(BookFilter(pages = 250)))
        // remove returns the id it deleted.
        assertEquals("b1", em.inTransaction { controller.remove("b1") })
        assertEquals(1, controller.list().size)

        assertNull(controller.get("none"))
        // Updating an unknown id gives null instead of creating the book.
        assertNull(em.inTransaction { controller.update("none", BookView("none", "Ulysses", 730)) })
        em.entityManagerFactory.close()
    }
}
