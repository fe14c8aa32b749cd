/*
 * A small Spring Boot JPA application for tests: Note maps the notes table, NoteRepository
 * combines JpaRepository with the EntityRepositoryCustom fragment, and NotesConfig's evolution
 * creates that table. NoteRepositoryImpl supplies findAllByQuery.
 */
package org.evvabex.core.domain.notes

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table

import org.evvabex.core.domain.adapter.EntityRepositoryCustomImpl
import org.evvabex.core.domain.adapter.IDomainInfraConfig
import org.evvabex.core.domain.evolutions.DBEvolution
import org.evvabex.core.domain.repositories.EntityRepositoryCustom
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.context.annotation.Bean
import org.springframework.data.jpa.repository.JpaRepository

@Entity
@Table(name = "notes")
class Note(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Long? = null,
    var title: String = "",
    var author: String = "",
)

interface NoteRepository : JpaRepository<Note, Long>, EntityRepositoryCustom<Note, Long>

class NoteRepositoryImpl : EntityRepositoryCustomImpl<Note, Long>()

class NotesConfig : IDomainInfraConfig {
    override fun evolutions() = DBEvolution.create {
        it.add(1, "notes") { set ->
            set.createTable("notes") { table ->
                table.id(true)
                // Columns without a type hold strings, and NOT NULL applies, hence the ""
                // defaults.
                table.col("title")
                table.col("author")
            }
        }
    }
}

@SpringBootApplication
class NotesApplication {
    /**
     * Registered as an IDomainInfraConfig bean so its evolutions can be found by type.
     */
    @Bean
    fun notesConfig(): IDomainInfraConfig = NotesConfig()
}
