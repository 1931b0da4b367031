/*
 * Combines FormatSettings with the previous Formats, possibly null, into new Formats.
 */
package io.renbeza.client.meta.format

fun interface Merger {

    fun merge(options: FormatSettings, old: Formats?): Formats

}
