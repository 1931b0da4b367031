package io.renbeza.client.meta.text

import io.renbeza.client.meta.receipt.AlignRight
import io.renbeza.client.meta.receipt.Centre
import io.renbeza.client.meta.receipt.Decoration

data class TextSpan(val start: Int, val length: Int, val end: Int, val width: Int) {
	
	/**
	 * Pads in three steps: to start, then to start + length with filling, then to width.
	 */
	fun pad(filling: String): String {
		return "".padTo(start).padTo(start + length, filling).padTo(width)
	}
	
	override fun toString(): String = "Length(start=$start, length=$length, end=$end, width=$width)"
	
}

/** Appends repeats of [filling] up to [length] characters; a longer text stays as it is. */
fun String.padTo(length: Int, filling: String = " "): String =
	if (this.length >= length || filling.isEmpty()) this
	else this + filling.repeat((length - this.length) / filling.length + 1).take(length - this.length)

/** Fills the text up to [width] with [filling] on the side(s) that [align] leaves open. */
fun String.alignTo(width: Int, align: Decoration, filling: String = " "): String = when (align) {
	AlignRight -> "".padTo(width - length, filling) + this
	Centre -> ("".padTo((width - length) / 2, filling) + this).padTo(width, filling)
	else -> padTo(width, filling)
}

fun List<String>.maxLength() = maxOfOrNull { it.length } ?: 0

/** The columns that the non-blank text of the lines covers, within their widest line. */
fun List<String>.span(): TextSpan {
	val start = filter { it.isNotBlank() }.minOfOrNull { line -> line.indexOfFirst { !it.isWhitespace() } } ?: 0
	val end = maxOfOrNull { line -> line.indexOfLast { !it.isWhitespace() } + 1 } ?: 0
	return TextSpan(start, (end - start).coerceAtLeast(0), end, maxLength())
}
