/*
 * Builds Leveler filters, defaulting to the naming's min or options' minLevel.
 */
package io.renbeza.client.meta.logging2

import io.renbeza.client.meta.log.Leveler

fun LevelNaming.levelFilter(level: Int = min): Leveler = Leveler(this, level)

fun LoggerOptions.levelFilter(level: Int? = null): Leveler = levels.levelFilter(level ?: minLevel)
