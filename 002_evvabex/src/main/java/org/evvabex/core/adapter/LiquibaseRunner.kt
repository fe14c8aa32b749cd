package org.evvabex.core.adapter

import javax.sql.DataSource

import liquibase.Contexts
import liquibase.LabelExpression
import liquibase.Liquibase
import liquibase.database.DatabaseFactory
import liquibase.database.jvm.JdbcConnection
import liquibase.resource.ClassLoaderResourceAccessor

object LiquibaseRunner {
    fun run(ds: DataSource, dbMigrationsFile: String) {
        // Empty Contexts and LabelExpression filter nothing, so every pending changeset runs; the
        // changelog is read from the classpath. The connection is closed once the run is over.
        ds.connection.use { connection ->
            val database = DatabaseFactory.getInstance()
                    .findCorrectDatabaseImplementation(JdbcConnection(connection))
            val liquibase = Liquibase(dbMigrationsFile, ClassLoaderResourceAccessor(), database)
            liquibase.update(Contexts(), LabelExpression())
        }
    }
}
