package org.evvabex.commons.annotations

/**
 * Opens the annotated class, and every class that extends or implements it, together with their
 * members: the Kotlin all-open compiler plugin is set to this annotation in the build.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class KotlinAllOpen
