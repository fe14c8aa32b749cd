/*
 * Test entity for the books table with an embedded string id, a constructor-based view for
 * projections, and a filter that turns its fields into equality conditions.
 */
package org.evvabex.core.adapter.books

import javax.persistence.Column
import javax.persistence.Embeddable
import javax.persistence.Entity
import javax.persistence.Table

import org.evvabex.core.domain.repository.Conds
import org.evvabex.core.domain.repository.DefaultEntity
import org.evvabex.core.domain.repository.EntityFilter
import org.evvabex.core.domain.repository.EntityId

@Embeddable
data class BookId(@Column(name = "id") override val value: String) : EntityId

@Entity
@Table(name = "books")
class Book(id: BookId? = null, var title: String = "", var pages: Int = 0) : DefaultEntity<BookId>(id)

data class BookView(val id: String, val title: String, val pages: Int)

data class BookFilter(val title: String? = null, val pages: Int? = null) : EntityFilter {
    /**
     * The tests expect a null field to add no condition: BookFilter(pages = 320) matches b2 by
     * pages alone.
     */
    override fun toConditions(): Conds = Conds().eq("title", title).eq("pages", pages)
}
