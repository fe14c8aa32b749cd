package org.evvabex.core.adapter.missing

import javax.persistence.Entity

import org.evvabex.core.adapter.books.BookId
import org.evvabex.core.domain.repository.BaseEntity

/** An entity whose table no changelog creates. */
@Entity
class Pen(id: BookId? = null) : BaseEntity<BookId>(id)
