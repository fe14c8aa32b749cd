package org.evvabex.core.domain

import java.sql.Connection
import java.sql.DriverManager

import org.junit.rules.ExternalResource

/**
 * A schema of the machine's PostgreSQL (DB_URL, DB_USER and DB_PASSWORD override it) that a test
 * class makes and drops as its class rule; connect() opens a connection that works in it.
 */
class TestSchema(val name: String) : ExternalResource() {
    val url = System.getenv("DB_URL") ?: "jdbc:postgresql://127.0.0.1:5432/test"
    val user = System.getenv("DB_USER") ?: "postgres"
    val password = System.getenv("DB_PASSWORD") ?: ""

    fun connect(): Connection = DriverManager.getConnection(url, user, password).also {
        it.createStatement().execute("SET search_path TO $name, public")
    }

    override fun before() = execute("DROP SCHEMA IF EXISTS $name CASCADE; CREATE SCHEMA $name")

    override fun after() = execute("DROP SCHEMA IF EXISTS $name CASCADE")

    fun query(sql: String, vararg values: Any): List<List<Any?>> = connect().use { connection ->
        val statement = connection.prepareStatement(sql)
        values.forEachIndexed { index, value -> statement.setObject(index + 1, value) }
        val rows = statement.executeQuery()
        generateSequence { if (rows.next()) (1..rows.metaData.columnCount).map { rows.getObject(it) } else null }.toList()
    }

    private fun execute(sql: String) {
        DriverManager.getConnection(url, user, password).use { it.createStatement().execute(sql) }
    }
}
