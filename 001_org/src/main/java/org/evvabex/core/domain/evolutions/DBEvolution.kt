package org.evvabex.core.domain.evolutions

import java.sql.Connection
import java.util.function.Consumer
import javax.sql.DataSource

class DBEvolution private constructor(
    val version: Int = 0
) {

    val changeSets = ArrayList<ChangeSet>()

    fun apply(connection: Connection) {
        LiquibaseRunner.run(this, connection)
    }

    fun apply(ds: DataSource) {
        // Hands the runner a connection obtained from the DataSource and closes it once the run is
        // over.
        ds.connection.use { LiquibaseRunner.run(this, it) }
    }

    @Deprecated("Use add()", ReplaceWith("add(timestamp, author, callback)"))
    fun changeSet(timestamp: Int, author: String, callback: Consumer<ChangeSet>) {
        add(timestamp, author, callback)
    }

    fun add(timestamp: Int, author: String, callback: Consumer<ChangeSet>) {
        val changeSet = ChangeSet(timestamp, author)
        // The change set is appended before the callback runs. List order follows call order, and
        // the set stays listed even if the callback throws.
        changeSets.add(changeSet)
        callback.accept(changeSet)
    }

    @Deprecated("Use add", ReplaceWith("add(timestamp, author, callback)"))
    fun changeSet(timestamp: Int, author: String, callback: (ChangeSet) -> Unit) {
        add(timestamp, author, callback)
    }

    fun add(timestamp: Int, author: String, callback: (ChangeSet) -> Unit) {
        val changeSet = ChangeSet(timestamp, author)
        changeSets.add(changeSet)
        callback.invoke(changeSet)
    }


    /**
     * Wrap a set of change. Also allow to set default behavior in callback
     */
    inner class ChangeSet(val timestamp: Int, val author: String) {
        var contextList = ""
        var dbmsList = ""

        val changes = ArrayList<Change>()
        var notNullColumnsDefault: Boolean = false
        var indexedColumnsDefault: Boolean = false

        fun createTable(name: String, callback: Consumer<CreateTable>) {
            val createTableChange = CreateTable(name)
            // The change is registered before the callback fills it, so changes keep the order in
            // which they were declared.
            changes.add(createTableChange)
            callback.accept(createTableChange)
        }

        fun createTable(name: String, callback: (CreateTable) -> Unit) {
            val createTableChange = CreateTable(name)
            changes.add(createTableChange)
            callback.invoke(createTableChange)
        }

        fun alterTable(name: String, callback: Consumer<AlterTable>) {
            val alterTableChange = AlterTable(name)
            changes.add(alterTableChange)
            callback.accept(alterTableChange)
        }

        fun alterTable(name: String, callback: (AlterTable) -> Unit) {
            val alterTableChange = AlterTable(name)
            changes.add(alterTableChange)
            callback.invoke(alterTableChange)
        }
    }


    companion object {
        /**
         * See create()
         */
        @Deprecated(message = "Utiliser <code>DBEvolution.create()</code>")
        @JvmStatic
        @JvmOverloads
        fun newInstance(version: Int = 1): DBEvolution {
            return DBEvolution(version)
        }

        @JvmStatic
        @JvmOverloads
        fun create(version: Int = 1, callback: Consumer<DBEvolution>): DBEvolution {
            val evolutions = DBEvolution(version)
            callback.accept(evolutions)
            return evolutions
        }

        /**
         * The Kotlin lambda variant, also defaulting to version 1. The private constructor itself
         * defaults to 0.
         */
        fun create(version: Int = 1, callback: (DBEvolution) -> Unit): DBEvolution {
            val evolutions = DBEvolution(version)
            callback.invoke(evolutions)
            return evolutions
        }
    }

    interface Change

    /**
     * Base of a change on one table: its columns, raw SQL statements and unique constraints.
     *
     * Columns added through col() are VARCHAR and not nullable unless told otherwise.
     */
    abstract class TableChange(val table: String) : Change {

        /** Optional schema name. */
        var schemaName: String? = null

        // List of columns affected by this table change.
        val columns = ArrayList<Column>()

        // Set of raw SQL statements, in the order they were declared.
        val rawSql = LinkedHashSet<String>()

        // Unique constraints, each one a comma-separated list of columns.
        val uniqueConstraints = ArrayList<String>()

        /**
         * Adds a non-null, indexed BIGINT version column.
         *
         * @param name The name of the version column. Defaults to "_version".
         */
        @JvmOverloads
        fun version(name: String = "_version") {
            // Passing false makes the column NOT NULL, and it is also indexed.
            col(name, false).bigInt().indx()
        }

        /**
         *  Add a non-null, indexed "created_at" TIMESTAMP field.
         */
        fun createdAt() {
            col("created_at", false).timestamp().indx()
        }

        /**
         *  Add "created_at" and "updated_at" TIMESTAMP fields.
         *
         *  Both are indexed; "created_at" is not null, "updated_at" is nullable.
         */
        fun timestamps() {
            createdAt()
            // Unlike created_at, this column is nullable, so rows may be inserted without it.
            col("updated_at", true).timestamp().indx()
        }

        /**
         * Add an "id" primary key column.
         * It is an auto-incremented BIGINT when autoIncrement is set, a VARCHAR otherwise.
         *
         * @param autoIncrement Whether the primary key is autoincremented
         */
        fun id(autoIncrement: Boolean = false) {
            // Both variants come from col() and are therefore NOT NULL. Only the BIGINT variant is
            // auto-incremented.
            if (autoIncrement) col("id").bigInt().pk(true) else col("id").varchar().pk(false)
        }

        /**
         * Add a column.
         * By default, it is a not null text (VARCHAR) field. You can override it
         * using returned object if you want to set a max length or define another type.
         *
         * @param name The column name
         * @param nullable Override the default nullable state of the column
         */
        @JvmOverloads
        fun col(name: String, nullable: Boolean = false): Column {
            // These checks run before the Column constructor so that "!" and ":" get their own
            // messages. Any other character outside letters, digits and underscore is rejected by
            // the Column constructor.
            if (name.contains("!")) {
                throw Error("User .required() instead of !")
            }
            if (name.contains(":")) {
                throw Error("User explicit type")
            }

            val column = Column(name)
            // Sets the type to VARCHAR right away. A later type call on the returned object
            // overwrites it, and the last type call wins.
            column.varchar()
            // Overrides Column's own default of nullable = true, so columns made through col() are
            // NOT NULL unless asked.
            column.nullable = nullable
            columns.add(column)
            return column
        }

        fun sql(query: String) {
            // A LinkedHashSet drops duplicate statements and keeps insertion order.
            rawSql.add(query)
        }

        fun unique(vararg columns: String) {
            // unique("a", "b") stores "a,b". Called with no columns, it stores an empty string.
            uniqueConstraints.add(columns.joinToString(","))
        }
    }

    inner class AlterTable(table: String) : TableChange(table) {

        val dropColumns = HashSet<String>()

        val renameColumns = HashSet<Pair<String, String>>()

        fun dropColumn(name: String) {
            // Names are trimmed and deduplicated, so " name" and "name" count as one drop.
            dropColumns.add(name.trim())
        }

        fun renameColumn(from: String, to: String) {
            // Stored as (from, to). Repeating the exact same pair keeps only one.
            renameColumns.add(from to to)
        }

    }

    inner class CreateTable(table: String) : TableChange(table)


    class Column(internal val name: String) {
        internal var indexed: Boolean = false
        internal var defaultValue: Any? = null
        internal var autoIncrement = false
        internal var primaryKey: Boolean = false
        internal var unique: Boolean = false
        internal var foreignKey: ForeignKey? = null
        internal var type = "varchar"
        internal var nullable = true

        init {

            // The whole name must match, so an empty name or one with spaces, dots or dashes
            // throws.
            if (name.matches(Regex("[a-zA-Z0-9_]+")).not()) {
                throw Error("Invalid column name: $name")
            }
        }

        fun char_(size: Int): ColumnTyped {
            return ColumnTyped(this, "CHARACTER($size)")
        }

        fun varchar(size: Int): ColumnTyped {
            return ColumnTyped(this, "VARCHAR($size)")
        }

        fun varchar(): ColumnTyped {
            return ColumnTyped(this, "VARCHAR")
        }

        fun bool(): ColumnTyped {
            return ColumnTyped(this, "BOOLEAN")
        }

        fun varBinary(size: Int): ColumnTyped {
            return ColumnTyped(this, "VARBINARY($size)")
        }

        fun varBinary(): ColumnTyped {
            return ColumnTyped(this, "VARBINARY")
        }

        /**
         * A 32-bit signed integer
         */
        fun integer(): ColumnTyped {
            // Any integer column gets a default of 0. A defaultValue() call made afterwards
            // replaces it, but calling integer() after defaultValue() resets it to 0.
            defaultValue = 0
            return ColumnTyped(this, "INTEGER")
        }

        /**
         * A 16-bit signed integer
         */
        fun smallInt(): ColumnTyped {
            return ColumnTyped(this, "SMALLINT")
        }

        /**
         * A 64-bit signed integer
         */
        fun bigInt(): ColumnTyped {
            return ColumnTyped(this, "BIGINT")
        }

        /**
         * A decimal number with fixed precision and scale
         * @param precision total number of digits in the value
         * @param scale number of digits to the right of the decimal point
         */
        fun decimal(precision: Int, scale: Int): ColumnTyped {
            return ColumnTyped(this, "DECIMAL($precision, $scale)")
        }

        /**
         * An exact numeric value with fixed precision and scale
         * @param precision total number of digits in the value
         * @param scale number of digits to the right of the decimal point
         */
        fun numeric(precision: Int, scale: Int): ColumnTyped {
            return ColumnTyped(this, "NUMERIC($precision, $scale)")
        }

        /**
         * A floating-point number
         * @param precision total number of digits in the value
         */
        fun float_(precision: Int): ColumnTyped {
            return ColumnTyped(this, "FLOAT($precision)")
        }

        /**
         * A 64-bit floating-point value
         */
        fun doubl(): ColumnTyped {
            return ColumnTyped(this, "DOUBLE PRECISION")
        }

        //--- Date and time  Types --------------------------------------------------------------

        /**
         * A calendar date (year, month, and day of the month)
         */
        fun date(): ColumnTyped {
            return ColumnTyped(this, "DATE")
        }

        /**
         * A time of day
         */
        fun time(): ColumnTyped {
            return ColumnTyped(this, "TIME")
        }

        /**
         * A combined date and time value
         */
        fun timestamp(): ColumnTyped {
            return ColumnTyped(this, "TIMESTAMP")
        }

        //--- Other Specialized Types -----------------------------------------------------------


        fun array(): ColumnTyped {
            return ColumnTyped(this, "ARRAY")
        }

        fun xml(): ColumnTyped {
            return ColumnTyped(this, "XML")
        }

        fun type(value: String): ColumnTyped {
            return ColumnTyped(this, value)
        }
    }

    class ColumnTyped(private val col: Column, type: String) {
        /**
         * The type is written into the column when this object is built, so a call like
         * col("x").bigInt() changes the type even if its result is discarded.
         */
        init {
            col.type = type
        }

        fun autoInc(): ColumnTyped {
            col.autoIncrement = true
            return this
        }

        fun defaultValue(value: String): ColumnTyped {
            col.defaultValue = value
            return this
        }

        fun defaultValue(value: Boolean): ColumnTyped {
            col.defaultValue = value
            return this
        }

        fun defaultValue(value: Number): ColumnTyped {
            col.defaultValue = value
            return this
        }

        @JvmOverloads
        fun pk(autoIncrement: Boolean = false) = primaryKey(autoIncrement)

        /**
         * Always overwrites autoIncrement, so autoInc().pk() ends with autoIncrement false. Use
         * pk(true) instead.
         */
        private fun primaryKey(autoIncrement: Boolean = false): ColumnTyped {
            col.primaryKey = true
            col.autoIncrement = autoIncrement
            return this
        }

        /**
         * Replaces any earlier foreign key on the column. It returns the ForeignKey rather than
         * this, so the column chain ends here.
         */
        fun fk(target: String): DBEvolution.ForeignKey {
            col.foreignKey = ForeignKey.create(target)
            return col.foreignKey!!
        }

        fun unique(): ColumnTyped {
            col.unique = true
            return this
        }

        fun indx(): ColumnTyped {
            col.indexed = true
            return this
        }
    }

    /**
     * Foreign key definition
     * @param table table name
     * @param column column name
     */
    class ForeignKey(internal val table: String, internal val column: String) {
        /**
         * Both actions stay RESTRICT unless one of the setters below is called.
         */
        internal var onDelete: String = "RESTRICT"
        internal var onUpdate: String = "RESTRICT"

        fun onDeleteCascade() {
            this.onDelete = "CASCADE"
        }

        fun onDeleteSetNull() {
            this.onDelete = "SET NULL"
        }

        fun onDeleteSetDefault() {
            this.onDelete = "SET DEFAULT"
        }

        fun onDeleteRestrict() {
            this.onDelete = "RESTRICT"
        }

        fun onUpdateCascade() {
            this.onUpdate = "CASCADE"
        }

        fun onUpdateSetNull() {
            this.onUpdate = "SET NULL"
        }

        fun onUpdateSetDefault() {
            this.onUpdate = "SET DEFAULT"
        }

        fun onUpdateRestrict() {
            this.onUpdate = "RESTRICT"
        }

        companion object {
            fun create(target: String): ForeignKey {
                var table: String
                var col = "id"
                // "users.uid" gives table "users" and column "uid", while "users" gives "users"
                // and "id". With "a.b.c", only "a" and "b" are used.
                if (target.contains(".")) {
                    val infos = target.split(".")
                    table = infos[0]
                    col = infos[1]
                } else {
                    table = target
                }
                return ForeignKey(table, col)
            }
        }

    }

}
