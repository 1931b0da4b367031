package io.renbeza.client.meta.receipt

/** Right-aligns a field or group. */
object AlignRight : Decoration(RIGHT, 500), LineModifier

/** Fills the line with repeats of the text, as for a separator. */
object SeparatorFormat : Decoration(FILL, 510), LineModifier

/**
 * Splits a value into chunks of [spec] width joined by its character (a space when none), e.g.
 * "1234567890" in chunks of 4 gives "1234 5678 90".
 */
class Chunk(@JvmField val spec: Mask) : Trait(SPLIT, 300), ValueHolder {
    constructor(separator: Char, size: Int) : this(Mask.padded(separator, size))
    constructor(separatorAndSize: String?) : this(Mask.parse(separatorAndSize))

    override val value get() = spec
    override fun toString() = "${super.toString()}=$spec"
}

/** A row of [block]; only [numbered] rows are counted by ReceiptLayout.rowAt. */
fun row(block: Style, vararg items: Template, numbered: Boolean = true) = Row(listOf(block, *items), numbered)

/** A group of templates and the traits that apply to it. */
fun group(vararg parts: Any) = Group(parts.filterIsInstance<Template>(), *parts.filterIsInstance<Trait>().toTypedArray())

fun value(name: String, vararg traits: Trait) = Field2(name, false, *traits)

fun label(name: String, vararg traits: Trait) = Field2(name, true, *traits)

/** A literal that counts as content of its row, so a row of it alone is printed. */
fun always(text: Char) = StyledText(text.toString())

/** A literal; unless [always], it is optional and leaves out a row that has nothing else. */
fun alwaysWith(text: Char, trait: Trait, always: Boolean) =
    if (always) StyledText(text.toString(), trait) else StyledText(text.toString(), trait, Optional)

fun text(text: String) = StyledText(text)

fun block(name: String) = Style(name)

fun blockState(name: String, negated: Boolean = false) = NamedState(name, negated)

/** A copy of this block that is only printed when [state] holds (or, negated, does not). */
fun Style.withState(state: Style.StateKey) = Style(name, flags + states + state, *traits.values.toTypedArray())
