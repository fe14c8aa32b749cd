/*
 * Turns a DBEvolution into an in-memory Liquibase changelog and applies it through a JDBC
 * connection. run fills one DatabaseChangeLog through addChangeSet, which maps every CreateTable
 * or AlterTable into Liquibase Change objects and then calls update. The createChanges family
 * sorts those objects into a ChangesHolder, whose compute orders them as table creation, then
 * column changes, then indices and foreign keys, then raw SQL. When a table is being created,
 * column helpers attach columns to the pending CreateTableChange; when a table is being altered,
 * they wrap each column in an AddColumnChange, and they may also queue unique, plain or GIST
 * indices.
 */
package org.evvabex.core.domain.evolutions

import java.sql.Connection

import liquibase.Liquibase
import liquibase.change.AddColumnConfig
import liquibase.change.Change
import liquibase.change.ColumnConfig
import liquibase.change.ConstraintsConfig
import liquibase.change.core.AddColumnChange
import liquibase.change.core.AddForeignKeyConstraintChange
import liquibase.change.core.CreateIndexChange
import liquibase.change.core.CreateTableChange
import liquibase.change.core.DropColumnChange
import liquibase.change.core.RawSQLChange
import liquibase.change.core.RenameColumnChange
import liquibase.changelog.ChangeSet
import liquibase.changelog.DatabaseChangeLog
import liquibase.database.DatabaseFactory
import liquibase.database.jvm.JdbcConnection
import liquibase.resource.ClassLoaderResourceAccessor
import liquibase.statement.DatabaseFunction
import liquibase.structure.core.Column

object LiquibaseRunner {

    /**
     * The dbCL handed to the Liquibase constructor is the same object filled below, so every
     * change set must be added before update is called.
     */
    fun run(evolution: DBEvolution, connection: Connection) {
        val dbconn = JdbcConnection(connection)
        val database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(dbconn)
        val dbCL = DatabaseChangeLog()
        val lq = Liquibase(dbCL, ClassLoaderResourceAccessor(), database)

        evolution.changeSets.forEach { addChangeSet(dbCL, it) }

        // The check runs before update, so nothing is applied when there are no sets; it throws
        // Error rather than Exception, so catch(Exception) blocks will not trap it.
        if (evolution.changeSets.isEmpty())
            throw Error("NO_MIGRATIONS_FOUND")

        database.connection = dbconn

        lq.update("")
    }

    private fun addChangeSet(dbCL: DatabaseChangeLog, cs: DBEvolution.ChangeSet) {
        // The id is the timestamp as text and the author is used as given; the two false flags are
        // alwaysRun and runOnChange, and the final true runs the set in a transaction.
        val changeSet = ChangeSet(cs.timestamp.toString(), cs.author, false, false, "", cs.contextList, cs.dbmsList, true, dbCL)

        // Any other change type throws NotImplementedError before this set, or any later set,
        // reaches dbCL.
        cs.changes.flatMap {
            when (it) {
                is DBEvolution.CreateTable -> createChanges(it)
                is DBEvolution.AlterTable -> createChanges(it)
                else -> throw NotImplementedError()
            }
        }.forEach { changeSet.addChange(it) }

        dbCL.addChangeSet(changeSet)
    }

    /**
     * CreateTable passes a fresh CreateTableChange that collects its columns; AlterTable passes
     * null, so its columns become AddColumnChange objects instead.
     */
    private fun createChanges(def: DBEvolution.CreateTable) = createChanges(def, CreateTableChange())
    private fun createChanges(def: DBEvolution.AlterTable) = createChanges(def, null)

    private fun createChanges(def: DBEvolution.TableChange, createTableChange: CreateTableChange? = null) : List<Change> {
        val table = def.table
        val changes = ChangesHolder()

        // Placing the table in the tables bucket puts it before every index or foreign key that
        // names its columns.
        createTableChange?.let {
            it.tableName = table
            changes.tables.add(it)
        }

        // Drops are queued before renames, and both before the column adds from the loop below, so
        // one AlterTable can drop a column and re-add one with the same name.
        if(def is DBEvolution.AlterTable) {
            def.dropColumns.forEach {
                val change = DropColumnChange()
                change.tableName = table
                change.columnName = it
                changes.columns.add(change)
            }
            def.renameColumns.forEach {
                val change = RenameColumnChange()
                change.tableName = table
                change.newColumnName = it.second
                change.oldColumnName = it.first
                changes.columns.add(change)
            }
        }

        def.columns.forEach { dbColumn ->
            val columnName = dbColumn.name

            // A primary-key column takes only its type, auto-increment and a non-null primary-key
            // constraint; its nullable, unique, indexed, default and foreignKey settings are
            // ignored, and return@forEach moves on to the next column.
            if (dbColumn.primaryKey) {
                val column = ColumnConfig.fromName(columnName).setAutoIncrement(dbColumn.autoIncrement).also {
                    it.type = dbColumn.type
                    it.constraints = ConstraintsConfig().apply {
                        setPrimaryKey(true)
                        setNullable(false)
                    }
                    it.remarks = "PRIMARY_KEY"
                }
                // When altering, createTableChange is null, so the also-block yields null and run
                // adds an AddColumnChange.
                createTableChange?.also {
                    it.addColumn(column)
                }?:run {
                    changes.columns.add(AddColumnChange().apply {
                        tableName = table
                        addColumn(addColumnConfig(column))
                    })
                }
                return@forEach
            }

            // The foreign-key constraint goes into indices, so it comes after every table and
            // column change of this definition.
            dbColumn.foreignKey?.let { foreignKey ->
                createColumnChange(changes, table, columnName, dbColumn, createTableChange, "FOREIGN_KEY_COLUMN")
                changes.indices.add(createForeignKeyChange(table, columnName, foreignKey))
            } ?: run {
                createColumnChange(changes, table, columnName, dbColumn, createTableChange)
            }
        }

        def.uniqueConstraints.forEach {
            // Each entry is a comma-separated column list, so "a,b" on table t becomes the unique
            // index idx_u_t_a_b over a and then b.
            changes.indices.add(createUniqueIndexChange(table, it.split(",")))
        }

        // With splitting off, each raw string is sent as one statement, even if it contains
        // semicolons.
        changes.raw.addAll(def.rawSql.map { RawSQLChange(it).apply { this.isSplitStatements = false } })

        return changes.compute()
    }

    private fun createColumnChange(changes: ChangesHolder, table: String, columnName: String, col: DBEvolution.Column, createTableChange: CreateTableChange?, remarks: String? = null) {
        val column = createColumnChange(columnName, col)
        createTableChange?.also {
            it.addColumn(column)
        } ?: run {
            changes.columns.add(AddColumnChange().apply {
                tableName = table
                addColumn(addColumnConfig(column))
            })
        }
        if (col.unique)
            changes.indices.add(createUniqueIndexChange(table, listOf(columnName)))

        // The match ignores case, so a GEOMETRY column gets a GIST index through raw SQL and its
        // indexed flag is not checked; a unique geometry column gets both indices.
        if (col.type.contains("geometry", true))
            changes.indices.add(createIndexChange(table, columnName, "GIST"))
        else if (col.indexed)
            changes.indices.add(createIndexChange(table, columnName))

        // With the default argument this sets remarks to null.
        column.remarks = remarks
    }

    /**
     * The column to add to an existing table, with the constraints, defaults and auto-increment
     * that createTable would give it.
     */
    private fun addColumnConfig(column: ColumnConfig) = AddColumnConfig(Column(column)).also {
        it.constraints = column.constraints
        it.defaultValue = column.defaultValue
        it.defaultValueDate = column.defaultValueDate
        it.defaultValueBoolean = column.defaultValueBoolean
        it.defaultValueComputed = column.defaultValueComputed
        it.defaultValueNumeric = column.defaultValueNumeric
        it.isAutoIncrement = column.isAutoIncrement
    }

    /**
     * Nullability and uniqueness both go into the column's constraint, and createColumnChange also
     * queues a separate unique index for unique columns.
     */
    private fun createColumnChange(name: String, col: DBEvolution.Column) : ColumnConfig {
        val c = ColumnConfig.fromName(name)
        c.type = col.type
        c.constraints = ConstraintsConfig().apply {
            setNullable(col.nullable)
            setUnique(col.unique)
        }
        c.isAutoIncrement = col.autoIncrement

        // Numbers and booleans map to typed defaults, and any other type throws; a string with "("
        // such as " now() " becomes the function now(), while "abc" stays a literal.
        col.defaultValue?.let {
            when (it) {
                is Number -> c.setDefaultValueNumeric(it)
                is Boolean -> c.setDefaultValueBoolean(it)
                is String -> {
                    // Values containing parentheses are treated as database function calls
                    if (it.contains("("))
                        c.setDefaultValueComputed(DatabaseFunction(it.trim()))
                    else
                        c.setDefaultValue(it)
                }
                else -> throw NotImplementedError("An operation is not implemented: ")
            }
        }

        return c
    }

    private fun createIndexChange(table: String, column: String, method: String? = null): Change {
        // With a method, table orders and column geom give CREATE INDEX idx_orders_geom ON orders
        // USING GIST (geom) with unquoted names; without one, a CreateIndexChange with the same
        // name is built.
        return method?.let {
            RawSQLChange("CREATE INDEX idx_${table}_$column ON $table USING $method ($column)")
        } ?: run { CreateIndexChange().apply {
            setIndexName("idx_${table}_$column")
            tableName = table
            addColumn(AddColumnConfig(Column.fromName(column)))
        } }
    }

    private fun createForeignKeyChange(baseTable: String, baseColumn: String, target: DBEvolution.ForeignKey) : AddForeignKeyConstraintChange {
        return AddForeignKeyConstraintChange().apply {
            baseTableName = baseTable
            baseColumnNames = baseColumn
            // For orders.user_id referencing users.id, the name is fk_orders_user_id_users_id.
            constraintName = "fk_${baseTable}_${baseColumn}_${target.table}_${target.column}"
            referencedTableName = target.table
            referencedColumnNames = target.column
            onDelete = target.onDelete
            onUpdate = target.onUpdate
        }
    }

    private fun createUniqueIndexChange(table: String, columns: Collection<String>) : Change {
        return CreateIndexChange().apply {
            isUnique = true
            // Columns a and b on table t give idx_u_t_a_b, the same name the single-column path
            // gives when the column is named a_b.
            setIndexName("idx_u_${table}_${columns.joinToString("_")}")
            tableName = table
            columns.forEach { addColumn(AddColumnConfig(Column.fromName(it))) }
        }
    }

    /**
     * Collects one definition's changes in buckets so that compute can return them in dependency
     * order, whatever order they were created in.
     */
    private class ChangesHolder {
        val tables: MutableList<Change> = mutableListOf()
        val columns: MutableList<Change> = mutableListOf()
        val indices: MutableList<Change> = mutableListOf()
        val raw: MutableList<Change> = mutableListOf()

        // Tables first, then columns, indices and raw SQL
        fun compute(): List<Change> = tables + columns + indices + raw
    }
}
