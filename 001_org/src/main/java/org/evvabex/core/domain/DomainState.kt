package org.evvabex.core.domain

/**
 * Stands for a domain whose database migrations have run; beans that need the migrated schema
 * depend on it.
 */
class DomainState
