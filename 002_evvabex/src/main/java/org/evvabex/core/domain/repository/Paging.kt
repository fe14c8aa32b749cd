/*
 * Holds page, size and sort, defaulting to page 1 of size 200.
 */
package org.evvabex.core.domain.repository

data class Paging(val page: Int = 1, val size: Int = 200, var sort: String? = null) {
    companion object {
        /**
         * Null paging yields Paging(1, 200, sort); otherwise only a missing sort is replaced.
         */
        fun defaults(paging: Paging? = null, sort: String)
            = Paging(paging?.page ?: 1, paging?.size ?: 200, paging?.sort ?: sort)
    }
}
