package org.evvabex.domain.repositories

import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.NoRepositoryBean

/**
 * Base of the applications' Spring Data repositories; it is no repository bean itself.
 */
@NoRepositoryBean
interface BaseRepository<E, ID> : CrudRepository<E, ID>
