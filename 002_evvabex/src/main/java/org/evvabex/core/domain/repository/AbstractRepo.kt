/*
 * Declares an empty interface with no members, usable as a shared supertype.
 */
package org.evvabex.core.domain.repository

import org.evvabex.commons.annotations.KotlinAllOpen

@KotlinAllOpen
interface AbstractRepo{}
