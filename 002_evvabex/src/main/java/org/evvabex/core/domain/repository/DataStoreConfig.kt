/*
 * Holds database connection settings: URL, user, password and driver name.
 */
package org.evvabex.core.domain.repository

data class DataStoreConfig(val dbUrl: String, val dbUser: String, val dbPassword: String, val dbDriver: String)
