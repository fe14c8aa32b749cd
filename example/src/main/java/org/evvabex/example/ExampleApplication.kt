/*
 * A sample Spring Boot service for notes: a Note entity with a generated string id, input and
 * output shapes, a title filter, a JPA store and a REST controller at /notes. The controller
 * passes each request to EntityController, which takes NoteIn as input and returns NoteOut as
 * named by dtoOut. The domain bean declares evolution 1, which creates the notes table that Note
 * maps to.
 */
package org.evvabex.example

import java.util.Date

import javax.persistence.Column
import javax.persistence.Embeddable
import javax.persistence.Entity
import javax.persistence.EntityManager
import javax.persistence.Table

import org.evvabex.core.adapter.JpaStore
import org.evvabex.core.domain.adapter.IDomainInfraConfig
import org.evvabex.core.domain.evolutions.DBEvolution
import org.evvabex.core.domain.repository.Conds
import org.evvabex.core.domain.repository.DefaultEntity
import org.evvabex.core.domain.repository.EntityFilter
import org.evvabex.core.domain.repository.EntityId
import org.evvabex.core.domain.repository.IDs
import org.evvabex.core.exposition.rest.EntityController
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@Embeddable
data class NoteId(@Column(name = "id") override val value: String) : EntityId

/**
 * Each Note built without an id gets a fresh one from IDs.short with the n_ prefix.
 */
@Entity
@Table(name = "notes")
class Note(
    id: NoteId? = NoteId(IDs.short("n_")),
    var title: String = "",
    var body: String? = null,
) : DefaultEntity<NoteId>(id)

/**
 * Has no id field, so a request body can neither choose nor change a note's id.
 */
data class NoteIn(val title: String = "", val body: String? = null)

data class NoteOut(val id: String, val title: String, val body: String?, val createdAt: Date?)

data class NoteFilter(val title: String? = null) : EntityFilter {
    /**
     * Only the title can be searched, through a like condition.
     */
    override fun toConditions(): Conds = Conds().like("title", title)
}

@Repository
class NoteStore(em: EntityManager) : JpaStore<Note, NoteId>(em)

// Each request runs in one transaction around the store's calls.
@RestController
@Transactional
@RequestMapping("/notes")
class NoteController(store: NoteStore) : EntityController<Note, NoteId>(store) {
    override val dtoOut = NoteOut::class

    @GetMapping
    fun list() = doList()

    /**
     * Spring binds the query parameters into NoteFilter, so /notes/search?title=... filters by
     * title.
     */
    @GetMapping("/search")
    fun search(filter: NoteFilter) = doFilterInternal(filter)

    @GetMapping("/{id}")
    fun get(@PathVariable id: String) = doGet(id)

    @PostMapping
    fun save(@RequestBody note: NoteIn) = doSave(note)

    /**
     * The path id picks the note that changes.
     */
    @PutMapping("/{id}")
    fun update(@PathVariable id: String, @RequestBody note: NoteIn) = doUpdate(id, note)

    @DeleteMapping("/{id}")
    fun remove(@PathVariable id: String) = doRemove(id)
}

@SpringBootApplication
class ExampleApplication {
    // Applied at start-up by PersistenceSpringFactory.
    @Bean
    fun domain() = object : IDomainInfraConfig {
        override fun evolutions() = DBEvolution.create {
            // Change set 1 of the example; its columns back Note's id, title, body and createdAt,
            // plus a version column.
            it.add(1, "example") { set ->
                set.createTable("notes") { table ->
                    table.id()
                    // Titles are bounded to 200 characters.
                    table.col("title").varchar(200)
                    // Only body, the one nullable property of Note, passes true here, and it uses
                    // TEXT without a length.
                    table.col("body", true).type("TEXT")
                    table.createdAt()
                    table.version()
                }
            }
        }
    }
}

fun main(args: Array<String>) {
    runApplication<ExampleApplication>(*args)
}
