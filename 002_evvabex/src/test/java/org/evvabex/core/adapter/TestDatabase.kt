/*
 * Points tests at a PostgreSQL database and gives each test class a schema of its own, dropped and
 * made again before the class and dropped after it. Both config and dataSource carry the schema in
 * their URL.
 */
package org.evvabex.core.adapter

import java.sql.DriverManager

import javax.persistence.EntityManager

import org.evvabex.core.domain.repository.DataStoreConfig
import org.junit.rules.ExternalResource
import org.postgresql.ds.PGSimpleDataSource

/**
 * The machine's PostgreSQL, which DB_URL, DB_USER and DB_PASSWORD override; each test class works
 * in a schema of its own, made and dropped by this class rule.
 */
class TestDatabase(private val schema: String) : ExternalResource() {
    private val url = System.getenv("DB_URL") ?: "jdbc:postgresql://127.0.0.1:5432/test"
    private val user = System.getenv("DB_USER") ?: "postgres"
    private val password = System.getenv("DB_PASSWORD") ?: ""
    /**
     * With the default URL and schema jpa_store_test this gives
     * .../test?currentSchema=jpa_store_test, while a URL that already has a query gets
     * &currentSchema= instead.
     */
    private val schemaUrl = url + (if (url.contains("?")) "&" else "?") + "currentSchema=$schema"

    val config = DataStoreConfig(schemaUrl, user, password, "org.postgresql.Driver")

    val dataSource = PGSimpleDataSource().also {
        it.setURL(schemaUrl)
        it.user = user
        it.password = password
    }

    override fun before() = execute("DROP SCHEMA IF EXISTS $schema CASCADE; CREATE SCHEMA $schema")

    override fun after() = execute("DROP SCHEMA IF EXISTS $schema CASCADE")

    private fun execute(sql: String) {
        // Connects with the plain URL, since these statements drop and create that very schema.
        DriverManager.getConnection(url, user, password).use { it.createStatement().execute(sql) }
    }
}

fun <T> EntityManager.inTransaction(work: () -> T): T {
    transaction.begin()
    return work().also { transaction.commit() }
}
