/*
 * Turns raw text into a list of lines that is built once and cached, wrapping long lines to a
 * width limit, then lets padding, alignment and decoration calls change that cached list in place.
 * The first call to variantByWidth fixes the lines from the text and limit current at that moment.
 * Later text changes or a different justify limit leave them as they are. padHeight, padLeft,
 * padRight, justify and applyDecorators all change the same list, so the order in which they are
 * called shapes the result.
 */
package io.renbeza.client.meta.text

import io.renbeza.client.meta.receipt.AlignRight
import io.renbeza.client.meta.receipt.Centre
import io.renbeza.client.meta.receipt.Decoration
import io.renbeza.client.meta.receipt.LeftTrait
import io.renbeza.client.meta.receipt.Overline
import io.renbeza.client.meta.receipt.SeparatorFormat
import io.renbeza.client.meta.receipt.UnderlineTrait

import java.util.LinkedHashSet
import java.util.LinkedList

class TextBlock(
	text: String? = null,
	align: Decoration? = null,
	private val keepBlankLines: Boolean = true,
	private val separators: Set<Char>
) : Iterable<String> {
	
	/**
	 * Adds the given characters to the default separators: space, tab, hyphen, underscore, slash
	 * and backslash.
	 */
	constructor(
		text: String? = null,
		align: Decoration? = null,
		keepBlankLines: Boolean = true,
		vararg separators: Char,
	) : this(text, align, keepBlankLines, mutableSetOf(' ', '\t', '-', '_', '/', '\\') + separators.toSet())
	
	private var rawText: String? = text
	private var cachedLines: LinkedList<String>? = null
	var decorations: LinkedHashSet<Decoration>? = null
		private set
	
	/**
	 * Reading this or maxWidth builds the cache with no limit if it does not exist yet, so a later
	 * justify limit cannot rewrap the lines.
	 */
	val lineCount get() = variantByWidth().size
	val text: String get() = rawText ?: ""
	val maxWidth get() = variantByWidth().maxLength()
	
	/* Only known alignments are reported; anything else yields null. */
	var align: Decoration? = align
		get() = when (field) {
			AlignRight -> AlignRight
			Centre -> Centre
			LeftTrait -> LeftTrait
			else -> null
		}
	
	fun text(value: String?, append: Boolean = false) = apply {
		val current = rawText
		rawText = if (append && current != null) current + value else value
	}
	
	fun decorate(decoration: Decoration?): Unit? = decoration?.let { decorate(setOf(it)) }
	
	fun decorate(decorations: Set<out Decoration>?) {
		if (!decorations.isNullOrEmpty()) {
			if (this.decorations == null) {
				this.decorations = LinkedHashSet()
			}
			this.decorations?.addAll(decorations)
		}
	}
	
	fun hasTopLine(): Boolean {
		if (!decorations.isNullOrEmpty()) {
			for (it in decorations!!) {
				if (it is Overline) {
					return true
				}
			}
		}
		return false
	}
	
	/**
	 * With adjustTopLine and no Overline, one blank line goes on top first and the rest go below;
	 * for example, 2 lines padded to height 4 get one line above and one below.
	 */
	fun padHeight(height: Int, adjustTopLine: Boolean) = apply {
		val lines = variantByWidth()
		if (lines.size < height) {
			val filling = "".padEnd(maxWidth, ' ')
			if (adjustTopLine && !hasTopLine()) {
				lines.addFirst(filling)
			}
			while (lines.size < height) {
				lines.add(filling)
			}
		}
	}
	
	/**
	 * The new top line has spaces up to the span start, filler over the span and spaces out to the
	 * widest line; for lines "  ab" and "cde" with filler "-" this gives "----". Nothing is added
	 * when every line is blank.
	 */
	fun padLeft(filler: String) = apply {
		val span = variantByWidth().span()
		if (span.length > 0) {
			cachedLines?.addFirst(span.pad(filler))
		}
	}
	
	
	fun padRight(filler: String) = apply {
		val span = variantByWidth().span()
		if (span.length > 0) {
			cachedLines?.add(span.pad(filler))
		}
	}
	
	fun measure(): TextSpan {
		return variantByWidth().span()
	}
	
	/**
	 * Pads each line to limit on the sides the alignment leaves open, left by default. With
	 * SeparatorFormat and non-empty text, the last line is filled with repeats of the whole text
	 * instead of spaces. Returns the widest line after padding.
	 */
	fun justify(limit: Int?): Int {
		val lines = variantByWidth(limit)
		if (limit != null) {
			val last = lines.size - 1
			if (last >= 0) {
				var filler: String
				for (i in 0..last) {
					filler = if (i == last && decorations?.contains(SeparatorFormat) == true && text.isNotEmpty()) {
						text
					} else {
						" "
					}
					lines[i] = lines[i].alignTo(limit, align ?: LeftTrait, filler)
				}
			}
		}
		return maxWidth
	}
	
	/**
	 * Decorations run in insertion order, and each one measures the lines as earlier decorations
	 * left them.
	 */
	fun applyDecorators(): TextBlock {
		if (decorations != null) {
			decorations!!.forEach {
				if (it is UnderlineTrait) {
					padRight(it.text)
				} else if (it is Overline) {
					padLeft(it.value)
				}
			}
		}
		return this
	}
	
	override fun toString(): String = "'$text'"
	
	override fun iterator(): Iterator<String> {
		return variantByWidth().iterator()
	}
	
	fun unwrap(): CharSequence {
		return variantByWidth().joinToString("\n")
	}
	
	fun line(y: Int): String {
		return variantByWidth()[y]
	}
	
	fun variantByWidth(limit: Int? = null): LinkedList<String> {
		if (cachedLines == null) {
			cachedLines = wrapLines(limit)
		}
		return cachedLines ?: throw IllegalStateException()
	}
	
	/* Breaks a single line into pieces of at most [limit] characters, preferring breaks after separators. */
	protected fun wrapLine(limit: Int, line: String): LinkedList<String> {
		if (limit <= 0) {
			throw IllegalArgumentException("${limit} != '${line}'")
		}
		// Words are packed into aggregate; each full line moves to result.
		val result = LinkedList<String>()
		val word = StringBuilder()
		val aggregate = StringBuilder()
		var i = 0
		while (i < line.length) {
			i = readWord(i, line, word)
			val oldLength = aggregate.length
			val wordLength = word.length
			// After a separator such as '-', the next word joins without a space.
			val endingWithSeparator = oldLength > 0 && separators.contains(aggregate.last())
			val preWord = if (oldLength == 0 || endingWithSeparator) 0 else 1
			val preSeparator = if (oldLength > 0 && !endingWithSeparator) 1 else 0
			
			// With limit 10, aggregate "hello" and word "world", 5 + 5 is not within 10 - 1, so
			// "hello" is emitted and "world" starts a new line.
			if (oldLength + wordLength <= limit - preWord) {
				if (preSeparator > 0) {
					aggregate.append(' ')
				}
				aggregate.append(word)
			} else if (wordLength > limit) {
				var copyCount = limit - oldLength - preWord
				if (copyCount <= 0) {
					result.add(aggregate.toString())
					aggregate.clear()
					copyCount = limit
				} else if (preSeparator > 0) {
					aggregate.append(' ')
				}
				aggregate.append(word.substring(0, copyCount))
				result.add(aggregate.toString())
				aggregate.clear()
				var restLength: Int = wordLength - copyCount
				var startAt = copyCount
				while (restLength >= limit) {
					result.add(word.substring(startAt, startAt + limit))
					startAt += limit
					restLength -= limit
				}
				aggregate.append(word.substring(startAt))
			} else {
				result.add(aggregate.toString())
				aggregate.clear()
				aggregate.append(word)
			}
			word.clear()
		}
		if (aggregate.isNotEmpty()) {
			result.add(aggregate.toString())
		}
		return result
	}
	
	private fun wrapLines(limit: Int?): LinkedList<String> {
		val lines = LinkedList<String>()
		text.split("\n").forEach {
			if (keepBlankLines || it.isNotBlank()) {
				lines.add(it)
			}
		}
		// Without a limit it is the longest line, so nothing wraps.
		val limit = limit ?: lines.maxLength()
		// Walks backwards so that inserting wrapped pieces does not move lines that are still
		// unvisited.
		for (i in lines.size - 1 downTo 0) {
			val line = lines[i]
			if (line.length > limit) {
				val wrappedLines = wrapLine(limit, line)
				lines.addAll(i, wrappedLines)
				// The original line has moved down by the number of inserted pieces.
				lines.removeAt(i + wrappedLines.size)
			}
		}
		return lines
	}
	
	/**
	 * Reads up to and including the first separator. Whitespace is dropped, so a separator such as
	 * '-' stays at the end of the word. Returns the index just past it.
	 */
	private fun readWord(i: Int, line: String, word: StringBuilder): Int {
		var i = i
		while (i < line.length) {
			val ch = line[i++]
			if (!ch.isWhitespace()) {
				word.append(ch)
			}
			if (separators.contains(ch)) break
		}
		return i
	}
}
