/*
 * Empty open hooks around saving and deleting a model; subclasses override only those they need.
 */
package org.evvabex.core.domain.test

open class RepositoryTestCallback<E> {

    open fun beforeSave(model: E) {}

    open fun afterSave(model: E) {}

    open fun afterDelete(model: E) {}
}
