/*
 * Runs a JpaStore subclass for Book against a real PostgreSQL schema and checks its reads,
 * queries, writes and save hooks, as well as the older repository and the generic store. The class
 * rule makes the schema, and setUp runs the books changelog into it and opens one shared
 * EntityManager. Every test gets a fresh BookStore over that manager after the Before step has
 * emptied the table. Writes go through inTransaction, while reads run outside any transaction.
 */
package org.evvabex.core.adapter

import com.zaxxer.hikari.HikariDataSource

import javax.persistence.EntityManager

import org.evvabex.core.adapter.books.Book
import org.evvabex.core.adapter.books.BookFilter
import org.evvabex.core.adapter.books.BookId
import org.evvabex.core.adapter.books.BookView
import org.evvabex.core.domain.repository.Cond
import org.evvabex.core.domain.repository.Conds
import org.evvabex.core.domain.repository.EntityFilter
import org.evvabex.core.domain.repository.Paging
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test

/**
 * Left open so that a test can subclass it with overridden save hooks.
 */
open class BookStore(em: EntityManager) : JpaStore<Book, BookId>(em)

class BookRepository(em: EntityManager) : JpaRepository<Book, BookId>(em)

class JpaStoreTest {
    companion object {
        @ClassRule @JvmField
        val db = TestDatabase("jpa_store_test")
        /**
         * Created once in setUp, so the store field below can only be built after setUp has run.
         */
        lateinit var em: EntityManager

        @BeforeClass @JvmStatic
        fun setUp() {
            LiquibaseRunner.run(db.dataSource, "db/books.xml")
            // Only the books package is scanned, so Pen, whose table no changelog creates, is left
            // out here.
            em = EntityManagerFactory.create(db.config, listOf("org.evvabex.core.adapter.books"))
        }

        @AfterClass @JvmStatic
        fun tearDown() = em.entityManagerFactory.close()
    }

    private val store = BookStore(em)

    @Before
    fun clear() {
        // Emptying the table before each test keeps the counts and orders below independent of the
        // order in which tests run.
        em.inTransaction { store.deleteAll() }
        // Detaches whatever an earlier test left managed, so a later get cannot return an instance
        // of a deleted row.
        em.clear()
    }

    /**
     * Pages are 412, 320 and 190 for b1, b2 and b3, and b1 and b3 share the title Dune.
     */
    private fun saveThree() = em.inTransaction {
        store.save(Book(BookId("b1"), "Dune", 412))
        store.save(listOf(Book(BookId("b2"), "Emma", 320), Book(BookId("b3"), "Dune", 190)))
    }

    @Test
    fun changelogRunsOnceAndGivesItsConnectionBack() {
        // A pool of one connection with a one-second wait: if the runner kept its connection, the
        // connection asked for below would time out.
        val pool = HikariDataSource().apply {
            dataSource = db.dataSource
            maximumPoolSize = 1
            connectionTimeout = 1000
        }
        LiquibaseRunner.run(pool, "db/books.xml")
        pool.use { p ->
            p.connection.use {
                // The single row books-1 shows that the second run over the already migrated
                // schema applied nothing again.
                val rows = it.createStatement().executeQuery("SELECT id FROM databasechangelog")
                assertTrue(rows.next())
                assertEquals("books-1", rows.getString(1))
                assertFalse(rows.next())
            }
        }
    }

    @Test
    fun entityManagerValidatesTheSchema() {
        saveThree()
        em.clear()
        assertEquals("Emma", em.find(Book::class.java, BookId("b2")).title)
        try {
            // Pen's package has no table in the schema, so building the factory must fail with a
            // message naming the missing table.
            EntityManagerFactory.create(db.config, listOf("org.evvabex.core.adapter.missing"))
            fail("a missing table must be refused")
        } catch (e: Exception) {
            assertTrue(e.message, e.message!!.contains("missing table"))
        }
    }

    @Test
    fun savesAndGets() {
        saveThree()
        // Clearing first makes the reads below go to the database instead of returning the
        // instances just saved.
        em.clear()
        assertEquals("Dune", store.get(BookId("b1"))!!.title)
        assertTrue(store.exists(BookId("b2")))
        assertFalse(store.exists(BookId("none")))
        assertEquals("b2", store.get("title = :title", mapOf("title" to "Emma"))!!.id!!.value)
        assertEquals("b3", store.get("title = ?1 AND pages = ?2", "Dune", 190)!!.id!!.value)
        assertEquals("b2", store.get(Cond.eqi("title", "emma"))!!.id!!.value)
        assertEquals("b1", store.getBy(Conds().eq("title", "Dune").eq("pages", 412))!!.id!!.value)
        // With OR, b2 matches on its title although no book has 1 page, whereas an AND join would
        // match no row.
        assertEquals("b2", store.getBy(Conds().apply { join = "OR" }.eq("title", "Emma").eq("pages", 1))!!.id!!.value)
        assertNull(store.get(Cond.eq("title", "Ulysses")))
        assertEquals(3L, store.count())
        assertEquals(2L, store.count(Cond.eq("title", "Dune")))
        assertFalse(store.isEmpty())
        assertEquals("b1", store.first()!!.id!!.value)
        // The two Dune books give 412 + 190 = 602, and the next line gets the same sum with a
        // positional parameter.
        assertEquals(602L, store.sumBy("pages", "title = :title", mapOf("title" to "Dune")))
        assertEquals(602L, store.sumBy("pages", "title = ?1", "Dune"))
        val book = store.get(BookId("b1"))!!
        store.detach(book)
        assertFalse(em.contains(book))
    }

    @Test
    fun sumOverNoRowIsZero() {
        // The table is empty here, so the sum over no rows is expected to be 0 rather than null.
        assertEquals(0L, store.sumBy("pages", "title = :title", mapOf("title" to "Ulysses")))
        assertEquals(0L, store.sumBy("pages", "title = ?1", "Ulysses"))
    }

    @Test
    fun findsWithPagingSortFilterAndCond() {
        saveThree()
        val ids = { books: List<Book> -> books.map { it.id!!.value } }
        assertEquals(listOf("b1", "b2", "b3"), ids(store.findAll()))
        // Sorted by pages descending, the order is b1 (412), b2 (320), b3 (190). Pages count from
        // 1, so page 1 of size 2 holds b1 and b2, and page 2 holds b3.
        assertEquals(listOf("b1", "b2"), ids(store.findAll(Paging(1, 2, "pages DESC"))))
        assertEquals(listOf("b3"), ids(store.findAll(Paging(2, 2, "pages DESC"))))
        assertEquals(listOf("b3", "b1"), ids(store.findAll(Cond.eq("title", "Dune"), Paging(sort = "pages"))))
        assertEquals(listOf("b3"), ids(store.findAll(BookFilter("Dune", 190))))
        assertEquals(listOf("b1", "b3"), ids(store.findAll("title = ?1", "Dune")))
        // Only b2, at 320 pages, lies between 300 and 400.
        assertEquals(listOf("b2"), ids(store.findByQuery("FROM __E__ WHERE pages BETWEEN :min AND :max", mapOf("min" to 300, "max" to 400))))
        // __WHERE__ is expected to take the filter's conditions, so only b1 (Dune, 412) comes
        // back, built as a BookView.
        val views = store.queryByFilter(BookView::class, "SELECT new ${BookView::class.java.name}(e.id.value, e.title, e.pages) FROM __E__ e __WHERE__", BookFilter("Dune", 412))
        assertEquals(listOf(BookView("b1", "Dune", 412)), views)
        try {
            // The store must throw IllegalArgumentException, and the count of 3 afterwards shows
            // the table still exists.
            store.findAll(Paging(sort = "pages; DROP TABLE books"))
            fail("a bad sort expression must be refused")
        } catch (e: IllegalArgumentException) {
            assertEquals(3L, store.count())
        }
    }

    @Test
    fun conditionsOnOnePropertyOrAPathBindTheirOwnValues() {
        saveThree()
        val either = object : EntityFilter {
            // Two conditions on one property joined by OR: if they shared a parameter, one value
            // would overwrite the other and fewer than 3 books would match.
            override fun toConditions() = Conds().apply { join = "OR" }.eq("title", "Emma").eq("title", "Dune")
        }
        assertEquals(3, store.findAll(either).size)
        assertEquals(3, store.queryByFilter(BookView::class, "SELECT new ${BookView::class.java.name}(e.id.value, e.title, e.pages) FROM __E__ e __WHERE__", either).size)
        // id.value reaches into the embedded BookId, so a path works as a property name.
        assertEquals("b2", store.getBy(Conds().eq("title", "Emma").eq("id.value", "b2"))!!.id!!.value)
        assertEquals("b2", store.get(Cond.eq("id.value", "b2"))!!.id!!.value)
        assertEquals(listOf("b3"), store.findAll(Cond.eq("id.value", "b3"), null).map { it.id!!.value })
        assertEquals(1L, store.count(Cond.eq("id.value", "b1")))
    }

    @Test
    fun updatesAndDeletes() {
        saveThree()
        em.clear()
        // A detached Book with a known id is expected to replace b2's values, and the returned
        // instance is then changed and updated again.
        val updated = em.inTransaction { store.update(Book(BookId("b2"), "Persuasion", 250)) }
        updated.pages = 260
        em.inTransaction { store.update(updated) }
        em.clear()
        assertEquals("Persuasion", store.get(BookId("b2"))!!.title)
        assertEquals(260, store.get(BookId("b2"))!!.pages)
        em.inTransaction { store.delete(BookId("b2")) }
        em.inTransaction { store.delete(BookId("none")) }
        em.inTransaction { store.delete(store.get(BookId("b1"))!!) }
        assertEquals(listOf("b3"), store.findAll().map { it.id!!.value })
        em.inTransaction { store.save(Book(BookId("b4"), "Emma", 320)) }
        // b2 was deleted above, so only the new b4 is titled Emma and exactly one row goes.
        assertEquals(1, em.inTransaction { store.deleteBy("title = :title", mapOf("title" to "Emma")) })
        em.inTransaction { store.deleteAll(store.findAll()) }
        assertTrue(store.isEmpty())
    }

    @Test
    fun hooksRunAroundSaves() {
        val calls = mutableListOf<String>()
        val hooked = object : BookStore(em) {
            override fun beforeSave(entity: Book, isNew: Boolean) { calls += "before ${entity.title} $isNew" }
            override fun afterSave(entity: Book, isNew: Boolean) { calls += "after ${entity.title} $isNew" }
            override fun postUpdate() { calls += "post" }
        }
        val book = em.inTransaction { hooked.save(Book(BookId("b1"), "Dune", 412)) }
        book.title = "Dune II"
        em.inTransaction { hooked.update(book) }
        // save reports isNew true and update reports false, each in the order before, after, post.
        assertEquals(listOf("before Dune true", "after Dune true", "post", "before Dune II false", "after Dune II false", "post"), calls)
        assertNotNull(book.createdAt)
    }

    @Test
    fun repositoryDoesTheSameUnderTheOlderName() {
        val repository = BookRepository(em)
        em.inTransaction { repository.save(listOf(Book(BookId("b1"), "Dune", 412), Book(BookId("b2"), "Emma", 320))) }
        assertEquals(listOf("b2"), repository.findAll(BookFilter(pages = 320)).map { it.id!!.value })
        em.inTransaction { repository.delete(BookId("b1")) }
        assertEquals(1L, repository.count())
    }

    @Test
    fun genericStoreWritesAnyEntityType() {
        val generic = GenericJpaStore(em)
        val book = Book(BookId("b1"), "Dune", 412)
        em.inTransaction { generic.save(book) }
        book.pages = 500
        em.inTransaction { generic.update(book) }
        // Cleared so the typed store reads 500 from the row and not from the changed instance in
        // memory.
        em.clear()
        assertEquals(500, store.get(BookId("b1"))!!.pages)
        em.inTransaction { generic.deleteAll(Book::class) }
        assertTrue(store.isEmpty())
    }
}
