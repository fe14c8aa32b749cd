/*
 * Extends Error, not Exception, so catch blocks for Exception miss it.
 */
package org.evvabex.core.domain.errors

class DataConstraintException(message: String): Error(message) {
}
