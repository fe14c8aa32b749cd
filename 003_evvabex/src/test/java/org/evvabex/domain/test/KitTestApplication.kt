/*
 * Boot application for the kit's tests, with a Spring Data repository for Gadget keyed by Long.
 */
package org.evvabex.domain.test

import org.evvabex.domain.repositories.BaseRepository
import org.evvabex.domain.test.beans.Gadget
import org.springframework.boot.autoconfigure.SpringBootApplication

@SpringBootApplication
class KitTestApplication

interface GadgetRepository : BaseRepository<Gadget, Long>
