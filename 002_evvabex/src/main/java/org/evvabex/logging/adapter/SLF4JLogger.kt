/*
 * Forwards each logging call to an SLF4J logger named by the domain string, mapping log to info
 * and warning to warn.
 */
package org.evvabex.logging.adapter

import org.evvabex.logging.LogService
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SLF4JLogger(
    domain: String
): LogService {
    private val logger: Logger = LoggerFactory.getLogger(domain)

    override fun log(message: String) {
        this.logger.info(message)
    }

    override fun debug(message: String) {
        this.logger.debug(message)
    }

    override fun error(message: String) {
        this.logger.error(message)
    }

    override fun error(message: String, e: Throwable) {
        // Passing the throwable lets SLF4J print its stack trace with the message.
        this.logger.error(message, e)
    }

    override fun warning(message: String) {
        this.logger.warn(message)
    }
}
