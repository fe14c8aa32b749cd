/*
 * Runs DBEvolution against a real PostgreSQL schema and reads back what it built from
 * information_schema, pg_indexes and the databasechangelog table: column types, nullability,
 * defaults, identity, keys and indexes. It also checks that a second apply skips change sets
 * already recorded, that apply accepts a Connection or a DataSource, and that empty evolutions and
 * bad column names are refused. All tests share one schema for the class, so each uses its own
 * table names and change-set ids.
 */
package org.evvabex.core.domain.evolutions

import com.zaxxer.hikari.HikariDataSource

import org.evvabex.core.domain.TestSchema
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test

class DBEvolutionTest {
    companion object {
        @ClassRule @JvmField
        val schema = TestSchema("evolution_test")

        @BeforeClass @JvmStatic
        fun setUp() {
            // PostGIS goes into the test schema unless the database has it already.
            schema.connect().use { it.createStatement().execute("CREATE EXTENSION IF NOT EXISTS postgis SCHEMA ${schema.name}") }
        }
    }

    /**
     * Two change sets under the author "tests"; the test applies it twice to show that recorded
     * change sets are skipped.
     */
    private val library = DBEvolution.create { evolution ->
        evolution.add(1, "tests") { set ->
            set.createTable("authors") {
                // As asserted below, id(true) becomes a bigint identity primary key, while the
                // plain id() of books becomes a varchar primary key with no default.
                it.id(true)
                // unique() yields the unique index idx_u_authors_name.
                it.col("name").varchar(80).unique()
                // The second argument true makes the column nullable; the others are NOT NULL.
                it.col("bio", true).type("TEXT")
                // integer() alone gives NOT NULL DEFAULT 0, which the column keeps after the
                // rename to position.
                it.col("rank").integer()
                it.col("active").bool().defaultValue(true)
                // A string default is stored quoted, as 'draft'::character varying.
                it.col("status").varchar().defaultValue("draft")
                // Adds created_at together with its index idx_authors_created_at.
                it.createdAt()
            }
            set.createTable("books") {
                it.id()
                // Named fk_books_author_id_authors_id, deleting with CASCADE while updates stay
                // RESTRICT.
                it.col("author_id").bigInt().fk("authors.id").onDeleteCascade()
                it.col("title").varchar(200)
                it.col("shelf").varchar(20)
                it.col("isbn").varchar(13).indx()
                // The geometry column gets the gist index idx_books_place without indx().
                it.col("place", true).type("geometry(Point, 4326)")
                // Unlike "draft", "now()" stays an expression and is not quoted.
                it.col("added").timestamp().defaultValue("now()")
                it.unique("title", "shelf")
            }
        }
        evolution.add(2, "tests") { set ->
            set.alterTable("authors") {
                it.dropColumn("bio")
                it.renameColumn("rank", "position")
                // Nullable bigint without default, appended as the last column.
                it.col("pages", true).bigInt()
                // Runs after the column changes, so the identity gives Herbert the id 1.
                it.sql("INSERT INTO authors (name, created_at) VALUES ('Herbert', now())")
            }
        }
    }

    /**
     * Maps each column name to [data_type, is_nullable, column_default, is_identity]; associate
     * keeps ordinal order, which the key-order assertion relies on.
     */
    private fun columns(table: String) = schema.query(
        "SELECT column_name, data_type, is_nullable, column_default, is_identity FROM information_schema.columns " +
            "WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position", schema.name, table
    ).associate { it[0] to it.drop(1) }

    @Test
    fun appliesTablesAndChanges() {
        schema.connect().use { library.apply(it) }

        val authors = columns("authors")
        // bio is gone, rank keeps its place under the new name, and pages comes last.
        assertEquals(listOf("id", "name", "position", "active", "status", "created_at", "pages"), authors.keys.toList())
        assertEquals(listOf("bigint", "NO", null, "YES"), authors["id"])
        assertEquals(listOf("character varying", "NO", null, "NO"), authors["name"])
        assertEquals(listOf("integer", "NO", "0", "NO"), authors["position"])
        assertEquals(listOf("boolean", "NO", "true", "NO"), authors["active"])
        assertEquals(listOf("character varying", "NO", "'draft'::character varying", "NO"), authors["status"])
        assertEquals(listOf("bigint", "YES", null, "NO"), authors["pages"])
        assertEquals(listOf(listOf(1L, "Herbert")), schema.query("SELECT id, name FROM authors"))

        val books = columns("books")
        assertEquals(listOf("character varying", "NO", null, "NO"), books["id"])
        // information_schema reports geometry as USER-DEFINED.
        assertEquals(listOf("USER-DEFINED", "YES", null, "NO"), books["place"])
        assertEquals("now()", books["added"]!![2])

        assertEquals(
            listOf(listOf("authors", "id"), listOf("books", "id")),
            schema.query("SELECT tc.table_name, kcu.column_name FROM information_schema.table_constraints tc JOIN information_schema.key_column_usage kcu " +
                "ON kcu.constraint_name = tc.constraint_name AND kcu.table_schema = tc.table_schema " +
                "WHERE tc.table_schema = ? AND tc.constraint_type = 'PRIMARY KEY' AND tc.table_name IN ('authors', 'books') ORDER BY 1", schema.name)
        )
        assertEquals(
            listOf(listOf("fk_books_author_id_authors_id", "CASCADE", "RESTRICT")),
            schema.query("SELECT constraint_name, delete_rule, update_rule FROM information_schema.referential_constraints WHERE constraint_schema = ?", schema.name)
        )
        // The LIKE keeps only builder-named indexes: idx_ plus table and columns, with idx_u_ for
        // unique ones.
        val indexes = schema.query("SELECT indexname, indexdef FROM pg_indexes WHERE schemaname = ? AND indexname LIKE 'idx%' ORDER BY 1", schema.name)
            .associate { it[0] to it[1] as String }
        assertEquals(setOf("idx_books_isbn", "idx_books_place", "idx_u_authors_name", "idx_u_books_title_shelf", "idx_authors_created_at"), indexes.keys)
        assertTrue(indexes["idx_books_place"]!!.contains("USING gist (place)"))
        assertTrue(indexes["idx_u_books_title_shelf"]!!.startsWith("CREATE UNIQUE INDEX"))
        assertTrue(indexes["idx_u_authors_name"]!!.startsWith("CREATE UNIQUE INDEX"))

        // Applying the same evolution again changes nothing.
        val applied = schema.query("SELECT id, author FROM databasechangelog WHERE author = 'tests' ORDER BY orderexecuted")
        // Change-set ids are stored as text, so 1 and 2 read back as "1" and "2".
        assertEquals(listOf(listOf("1", "tests"), listOf("2", "tests")), applied)
        schema.connect().use { library.apply(it) }
        assertEquals(applied, schema.query("SELECT id, author FROM databasechangelog WHERE author = 'tests' ORDER BY orderexecuted"))
        // Still one author, so the INSERT of change set 2 did not run again.
        assertEquals(1, schema.query("SELECT id FROM authors").size)
    }

    @Test
    fun givesTheDataSourceConnectionBack() {
        // With one pooled connection and a 1000 ms timeout, pool.connection times out if apply
        // keeps the connection it took.
        HikariDataSource().use { pool ->
            pool.jdbcUrl = schema.url
            pool.username = schema.user
            pool.password = schema.password
            pool.connectionInitSql = "SET search_path TO ${schema.name}, public"
            pool.maximumPoolSize = 1
            pool.connectionTimeout = 1000
            // col("v") without a type still takes the string 'in', as read back below.
            DBEvolution.create { it.add(10, "checks") { set -> set.createTable("pooled") { t -> t.col("v") } } }.apply(pool)
            pool.connection.use { it.createStatement().execute("INSERT INTO pooled (v) VALUES ('in')") }
        }
        assertEquals(listOf(listOf("in")), schema.query("SELECT v FROM pooled"))
    }

    @Test
    fun runsRawSqlInTheOrderWritten() {
        // Raw SQL runs after the table exists and in order: 2 is inserted, then tripled to 6; the
        // other order would update no row and leave 2.
        schema.connect().use {
            DBEvolution.create { evolution ->
                evolution.add(20, "checks") { set ->
                    set.createTable("t") { t ->
                        t.col("v").integer()
                        t.sql("INSERT INTO t (v) VALUES (2)")
                        t.sql("UPDATE t SET v = v * 3")
                    }
                }
            }.apply(it)
        }
        assertEquals(listOf(listOf(6)), schema.query("SELECT v FROM t"))
    }

    @Test
    fun alterTableAddsAFullPrimaryKey() {
        // id(true) in alterTable turns an existing table's new id into an identity primary key.
        schema.connect().use {
            DBEvolution.create { evolution ->
                evolution.add(30, "checks") { set -> set.createTable("kids") { t -> t.col("name") } }
                evolution.add(31, "checks") { set -> set.alterTable("kids") { t -> t.id(true) } }
            }.apply(it)
        }
        assertEquals(listOf("bigint", "NO", null, "YES"), columns("kids")["id"])
        schema.connect().use { it.createStatement().execute("INSERT INTO kids (name) VALUES ('Ann')") }
        assertEquals(listOf(listOf(1L, "Ann")), schema.query("SELECT id, name FROM kids"))
        try {
            // The test expects the primary key, not the identity, to refuse an explicit id already
            // in use.
            schema.connect().use { it.createStatement().execute("INSERT INTO kids (id, name) VALUES (1, 'Bob')") }
            fail("a repeated id must be refused")
        } catch (e: java.sql.SQLException) {
            assertTrue(e.message, e.message!!.contains("duplicate key"))
        }
    }

    @Test
    fun refusesAnEmptyEvolutionAndABadColumnName() {
        // An empty evolution fails only at apply, with a java.lang.Error; a bad column name
        // already fails in create, before any connection.
        try {
            schema.connect().use { DBEvolution.create { }.apply(it) }
            fail("an evolution without change set must fail")
        } catch (e: Error) {
            assertEquals("NO_MIGRATIONS_FOUND", e.message)
        }
        try {
            DBEvolution.create { it.add(3, "tests") { set -> set.createTable("bad") { t -> t.col("bad name") } } }
            fail("a bad column name must be refused")
        } catch (e: Error) {
            assertEquals("Invalid column name: bad name", e.message)
        }
    }
}
