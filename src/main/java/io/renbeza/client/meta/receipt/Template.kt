package io.renbeza.client.meta.receipt

import io.renbeza.client.meta.format.ReceiptRenderer.RenderScope
import java.util.LinkedList
import java.util.SortedMap
import java.util.TreeMap

/**
 * A part of a receipt layout with its [traits], keyed by trait name. The text form written by
 * [text] is the one TemplateParser reads.
 */
sealed class Template(vararg traits: Trait) {
    val traits: SortedMap<String, Trait> = traits.associateByTo(TreeMap()) { it.name }

    operator fun contains(trait: Trait) = traits.containsKey(trait.name)
}

/** A trait that is only present or absent, without a value. */
interface LineModifier {
    val name: String
}

/** A trait carrying a value. */
interface ValueHolder {
    val value: Any?
}

/** A trait changing how a text looks rather than what it says. */
abstract class Decoration(name: String, order: Int) : Trait(name, order)

/** Items laid out on one line, dropped as a whole when one of its fields is left out. */
open class Group(items: Collection<Template>, vararg traits: Trait) : Template(*traits), Iterable<Template> {
    val items = LinkedList(items)

    fun templates(): MutableList<Template> = items

    override fun iterator(): Iterator<Template> = items.iterator()
    override fun equals(other: Any?) = other is Group && other.javaClass == javaClass && other.text() == text()
    override fun hashCode() = text().hashCode()
    override fun toString() = text()
}

/** A receipt line. Its first item is its block once a layout holds it; [numbered] rows count in rowAt. */
class Row(items: Collection<Template>, val numbered: Boolean = true) : Group(items) {
    val block get() = items.firstOrNull() as? Style

    /** The text form of the row, or null when it holds nothing but its block. */
    fun render(): String? = if (items.all { it is Style }) null else text()
}

/** A field: its value or, as a label, its name. */
class Field2(var name: String, val isLabel: Boolean, vararg traits: Trait) : Template(*traits) {
    val isMandatory get() = hasFlag(MandatoryTrait)

    fun hasFlag(flag: LineModifier) = traits.containsKey(flag.name)

    override fun equals(other: Any?) = other is Field2 && other.text() == text()
    override fun hashCode() = text().hashCode()
    override fun toString() = text()
}

object BlockMatcher {
    /** True when [state] is null or [style] carries it. */
    @JvmStatic
    fun matches(style: Style?, state: Style.StateKey?) =
        style != null && (state == null || state in style.states || state in style.flags)
}

/** Loads template text met while rendering, such as an evaluated value. */
fun interface Loader {
    fun load(text: CharSequence): Group
}

object Column {
    /** A value a renderer supplies for a field name of its own. */
    fun interface ColumnValue<O> {
        fun valueOf(scope: RenderScope<O>): String?
    }
}

/** Writes the text form: `@{NAME}` value, `@[NAME]` label, `@(...)` group, `@<BLOCK+STATE>` block,
 *  `'text'` literal, each followed by `:trait` or `:trait="value"`; a row starting with `#` is not numbered. */
internal fun Template.text(): String = when (this) {
    is Row -> (if (numbered) "" else "#") + items.joinToString("") { it.text() }
    is Group -> items.joinToString("", "@(", ")") { it.text() } + traitsText()
    is Field2 -> (if (isLabel) "@[$name]" else "@{$name}") + traitsText()
    is Style -> "@<$name" + flags.joinToString("") { "+#${it.name}" } + states.joinToString("") { "+$it" } + ">" + traitsText()
    is StyledText -> quote(text, '\'') + traitsText()
}

private fun Template.traitsText() = traits.values.joinToString("") { t ->
    val value = when (t) {
        is Exclude -> t.selector.text()
        is IncludeTrait -> t.matcher.text()
        is LocaleTrait -> t.locale.toLanguageTag()
        is UnknownTrait -> t.entry.substringAfter('=', "").takeIf { '=' in t.entry }
        is ValueHolder -> when (val v = t.value) {
            is Mask -> (v.mask?.let { "'$it'" } ?: "") + v.width
            else -> v?.toString()
        }
        else -> null
    }
    ":" + t.name.removePrefix("${Trait.UNKNOWN}:") + (value?.let { "=" + quote(it, '"') } ?: "")
}

private fun Selector.text(): String = when (this) {
    is PatternSelector -> if (name == null) "$regex" else ":$this"
    is CompositeSelector -> matchers.map { it as PatternSelector }.let { m ->
        m.joinToString(" $operation ", ":") { it.name!! } + (if (isNegated) "!=" else "=") + (m.first().regex ?: Selector.selfName)
    }
}

internal fun quote(text: String, mark: Char) = mark + text.replace("\\", "\\\\").replace("$mark", "\\$mark") + mark
