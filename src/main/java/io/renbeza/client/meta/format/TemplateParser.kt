/*
 * Turns receipt layout text into a ReceiptLayout, and template text found in field values into a
 * Group. parse reads the optional header into a name-to-value map and hands each non-blank line to
 * row, which gives it to a Reader. The Reader walks the line once with its cursor: items reads
 * literals, quoted text and tags, and each of its helpers moves the cursor past what it took.
 * Syntax faults leave through fail as InputParseException, while a failure while building a trait,
 * block state or the layout is wrapped as TemplateException. The parsedRows cache lives as long as
 * the parser, so it spans calls of parse.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.AlignRight
import io.renbeza.client.meta.receipt.Bold
import io.renbeza.client.meta.receipt.Centre
import io.renbeza.client.meta.receipt.Chunk
import io.renbeza.client.meta.receipt.DefaultValue
import io.renbeza.client.meta.receipt.Eval
import io.renbeza.client.meta.receipt.Exclude
import io.renbeza.client.meta.receipt.Field2
import io.renbeza.client.meta.receipt.Group
import io.renbeza.client.meta.receipt.IncludeTrait
import io.renbeza.client.meta.receipt.ItalicTrait
import io.renbeza.client.meta.receipt.LargeTrait
import io.renbeza.client.meta.receipt.LeftTrait
import io.renbeza.client.meta.receipt.Loader
import io.renbeza.client.meta.receipt.LocaleTrait
import io.renbeza.client.meta.receipt.LowercaseTrait
import io.renbeza.client.meta.receipt.MandatoryTrait
import io.renbeza.client.meta.receipt.MaskStartTrait
import io.renbeza.client.meta.receipt.Merge
import io.renbeza.client.meta.receipt.NamedState
import io.renbeza.client.meta.receipt.Optional
import io.renbeza.client.meta.receipt.Overline
import io.renbeza.client.meta.receipt.PadEnd
import io.renbeza.client.meta.receipt.PadEndTrait
import io.renbeza.client.meta.receipt.PadStart
import io.renbeza.client.meta.receipt.ReceiptLayout
import io.renbeza.client.meta.receipt.Row
import io.renbeza.client.meta.receipt.SeparatorFormat
import io.renbeza.client.meta.receipt.Style
import io.renbeza.client.meta.receipt.StyledText
import io.renbeza.client.meta.receipt.Template
import io.renbeza.client.meta.receipt.Trait
import io.renbeza.client.meta.receipt.UnderlineTrait
import io.renbeza.client.meta.receipt.UnknownTrait
import io.renbeza.client.meta.receipt.UppercaseTrait
import io.renbeza.client.meta.receipt.VarTrait
import io.renbeza.client.meta.receipt.isDigits
import java.util.LinkedList
import java.util.Locale

/**
 * Reads the text that ReceiptLayout.render writes: an optional header line ("::name=value|...|minWidth=N",
 * or just N), then one row per line in the form Template.text writes, where plain text is a literal too.
 * With [keepParsedRows] a line met again gives the row parsed before, as the built-in layouts share rows.
 */
class TemplateParser @JvmOverloads constructor(private val keepParsedRows: Boolean = false) : Loader {

    /**
     * Keyed by the whole line text. A cached row keeps the line number of the line it was first
     * read from, and that number then shows in its errors.
     */
    private val parsedRows = HashMap<String, Row>()

    /**
     * Returns the layout, or null when the text holds no row; [locale] applies when the header names
     * none. A syntax fault throws InputParseException, a part that cannot be built TemplateException.
     */
    @JvmOverloads
    @Throws(InputParseException::class, TemplateException::class)
    fun parse(text: CharSequence, locale: Locale? = null): ReceiptLayout? {
        // Empty text still gives one empty line, so lines[0] always exists.
        val lines = text.lines()
        val header = lines[0].let { first ->
            when {
                // Each entry splits at its first '='. An entry without '=' maps its whole text to
                // itself, and a repeated name keeps its last value. E.g. "::minWidth=40|padChar=."
                // gives minWidth "40" and padChar ".".
                first.startsWith("::") -> first.substring(2).split(PIPE).associate { it.substringBefore('=') to it.substringAfter('=') }
                // A first line made only of digits, e.g. "32", is read as minWidth 32 and not as a
                // row.
                first.isNotEmpty() && first.isDigits() -> mapOf("minWidth" to first)
                else -> null
            }
        }
        // Blank lines are dropped only after indexing, so the number given to row is the 1-based
        // line in the full text, header included.
        val rows = lines.withIndex().drop(if (header == null) 0 else 1).filter { it.value.isNotBlank() }.map { (index, line) ->
            if (keepParsedRows) parsedRows.getOrPut(line) { row(line, index + 1) } else row(line, index + 1)
        }
        // Text holding only a header and blank lines also gives null.
        if (rows.isEmpty()) return null
        // The header's locale wins over the [locale] argument. A minWidth or displayCurrency that
        // is not a number, a padChar that is not exactly one character, or any RuntimeException
        // from ReceiptLayout becomes a TemplateException carrying the header line.
        return try {
            ReceiptLayout(rows, header?.get("minWidth")?.toInt(),
                padChar = header?.get("padChar")?.single(),
                locale = header?.get("locale")?.let(Locale::forLanguageTag) ?: locale,
                dateFormat = header?.get("dateFormat"),
                timeFormat = header?.get("timeFormat"),
                displayCurrency = header?.get("displayCurrency")?.toInt()?.let { IntValue { it } })
        } catch (e: RuntimeException) {
            throw TemplateException(lines[0], e)
        }
    }

    /** Reads template text found in a value, e.g. "Rate @{DCC_EXCHANGE_RATE}", as one group. */
    override fun load(text: CharSequence) = Group(Reader("$text", 0, 0).items(null))

    /**
     * A line starting with '#' gives an unnumbered row, and reading starts after the '#'.
     */
    private fun row(line: String, number: Int): Row {
        val numbered = !line.startsWith('#')
        return Row(Reader(line, number, if (numbered) 0 else 1).items(null), numbered)
    }

    /**
     * Reads one line. [at] is the index of the next unread character, and [line] only labels
     * errors.
     */
    private class Reader(val input: String, val line: Int, var at: Int) {

        /**
         * With [end] null the list runs to the end of input. Otherwise it ends after the matching
         * [end], which is consumed, and running out of input first fails as an unclosed group.
         * Nested groups recurse here with CLOSE_PAREN. E.g. "Total @{AMOUNT}" gives
         * StyledText("Total ") and then the field AMOUNT.
         */
        fun items(end: Char?): List<Template> {
            val items = LinkedList<Template>()
            while (true) {
                val c = input.getOrNull(at) ?: if (end == null) return items else fail("unclosed group", end)
                items += when {
                    // The closing character is checked first, so inside a group it ends the group
                    // even where it would otherwise be plain text.
                    c == end -> { at++; return items }
                    tagAt(at) -> tagged()
                    // Only quoted literals and tags take traits. In plain text a ':' is just a
                    // character.
                    c == '\'' -> StyledText(quoted('\''), *traits())
                    else -> StyledText(input.substring(at, plainEnd(end).also { at = it }))
                }
            }
        }

        /**
         * A trailing '@' counts as followed by a space, so it stays plain text, as does '@' before
         * any other character.
         */
        private fun tagAt(index: Int) = input[index] == AT && (input.getOrNull(index + 1) ?: ' ') in "({[<"

        /**
         * Starts one past [at] because the character at [at] is already known to be plain. This
         * also guarantees that the cursor moves forward.
         */
        private fun plainEnd(end: Char?): Int {
            var index = at + 1
            while (index < input.length && input[index] != end && input[index] != '\'' && !tagAt(index)) index++
            return index
        }

        /**
         * Skips the '@' and its bracket. '[' passes true as Field2's second argument and is closed
         * by ']', and '{' is closed by '}'. Traits read after the closing character belong to the
         * group, block or field.
         */
        private fun tagged(): Template {
            val open = input[at + 1]
            at += 2
            return when (open) {
                OPEN_PAREN -> items(CLOSE_PAREN).let { Group(it, *traits()) }
                '<' -> block()
                else -> Field2(name(if (open == '{') '}' else ']'), open == '[', *traits())
            }
        }

        /**
         * A name needs at least one letter, digit or '_' and must be followed directly by [close].
         * The close is consumed, so "@{PAN}" leaves the cursor after '}'.
         */
        private fun name(close: Char): String {
            val start = at
            while (input.getOrNull(at)?.let { it.isLetterOrDigit() || it == '_' } == true) at++
            if (at == start || input.getOrNull(at) != close) fail("field name", close)
            return input.substring(start, at++)
        }

        /** NAME, then "+STATE", "+!STATE" (negated) or "+#FLAG" for each state. */
        private fun block(): Style {
            // The block runs to the next '>' and its text is not searched for tags.
            val end = input.indexOf('>', at).takeIf { it >= 0 } ?: fail("unclosed block", '>')
            val parts = input.substring(at, end).split('+')
            at = end + 1
            // After the name, "#COMPLETED" gives Flag.COMPLETED, "!X" gives NamedState("X", true)
            // and "X" gives NamedState("X", false). An unknown flag name makes valueOf throw, and
            // build wraps that as a TemplateException naming the block.
            val states = build(parts[0]) {
                parts.drop(1).map { if (it.startsWith('#')) Flag.valueOf(it.drop(1)) else NamedState(it.removePrefix("!"), it.startsWith('!')) }
            }
            return Style(parts[0], states.toSet(), *traits())
        }

        private fun traits(): Array<Trait> {
            val traits = ArrayList<Trait>()
            // A trait is ':' followed by a letter; a ':' before anything else ends the traits and
            // is then read as text. E.g. ':NAME="a\"b"' gives NAME with the value a"b.
            while (input.getOrNull(at) == ':' && input.getOrNull(at + 1)?.isLetter() == true) {
                val start = ++at
                while (input.getOrNull(at)?.let { it.isLetterOrDigit() || it == '_' || it == '-' } == true) at++
                val name = input.substring(start, at)
                val value = if (input.getOrNull(at) == '=') quoted('"', 1) else null
                // When no value is given, build's message shows "null" as the value.
                traits += build("$name=$value") { trait(name, value) }
            }
            return traits.toTypedArray()
        }

        /** Reads text in [mark]s, with '\' before a character taking it as it is. */
        private fun quoted(mark: Char, skip: Int = 0): String {
            // [skip] steps over a leading '='. The cursor must then be on the opening mark, and it
            // ends just past the closing one. E.g. 'it\'s' reads as it's.
            at += skip
            if (input.getOrNull(at) != mark) fail("quote", mark)
            val text = StringBuilder()
            while (true) {
                when (val c = input.getOrNull(++at) ?: fail("unclosed text", mark)) {
                    mark -> { at++; return "$text" }
                    '\\' -> text.append(input.getOrNull(++at) ?: fail("unclosed text", mark))
                    else -> text.append(c)
                }
            }
        }

        /**
         * Adds the line number and the part's text to a RuntimeException from building.
         */
        private fun <T> build(part: String, block: () -> T): T = try {
            block()
        } catch (e: RuntimeException) {
            throw TemplateException("line $line: $part", e)
        }

        /**
         * Reports the cursor position and the expected characters.
         */
        private fun fail(message: String, vararg waitingFor: Char): Nothing =
            throw InputParseException(message, input, line, at, null, null, *waitingFor)
    }

    private companion object {
        /**
         * Traits that take no value, found by their names. They are looked up before the when, so
         * a value given with one of them is dropped.
         */
        val FLAGS: Map<String, Trait> = listOf(Bold, Centre, Merge, Optional, ItalicTrait, LargeTrait, LeftTrait,
            LowercaseTrait, MandatoryTrait, UppercaseTrait, AlignRight, SeparatorFormat).associateBy { it.name }

        /**
         * Traits that need text get "" for a missing value, the rest get null as it is. A name not
         * listed gives an UnknownTrait, so an unknown trait never stops parsing.
         */
        fun trait(name: String, value: String?): Trait = FLAGS[name] ?: when (name) {
            Trait.DEFAULT -> DefaultValue(value.orEmpty())
            Trait.EVAL -> Eval(value)
            Trait.EXCLUDE -> Exclude(value.orEmpty())
            Trait.INCLUDE -> IncludeTrait(value.orEmpty())
            Trait.LOCALE -> LocaleTrait(value.orEmpty())
            Trait.MASK_START -> MaskStartTrait(value)
            Trait.MASK_END -> PadEndTrait(value)
            Trait.PAD_START -> PadStart(value)
            Trait.PAD_END -> PadEnd(value)
            Trait.SPLIT -> Chunk(value)
            Trait.OVERLINE -> Overline(value.orEmpty())
            Trait.UNDERLINE -> UnderlineTrait(value.orEmpty())
            Trait.VAR -> VarTrait(value.orEmpty())
            else -> UnknownTrait(name, value)
        }
    }
}
