/*
 * Renders a ReceiptLayout with its field values into a list of text lines. render makes a Scope
 * for the call, which holds the current row, group and item, a stack of open groups, the result
 * list and per-locale copies of the values. For each row whose block is active, group builds
 * columns recursively from fields and literals, and lines then lays out the left, centre and right
 * columns to the width and writes them. Alignment, decorations and case pass down through inherit.
 * A field marked for evaluation is parsed again through the loader and rendered as a nested group.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.AlignRight
import io.renbeza.client.meta.receipt.Centre
import io.renbeza.client.meta.receipt.Chunk
import io.renbeza.client.meta.receipt.Decoration
import io.renbeza.client.meta.receipt.DefaultValue
import io.renbeza.client.meta.receipt.Exclude
import io.renbeza.client.meta.receipt.Field2
import io.renbeza.client.meta.receipt.Group
import io.renbeza.client.meta.receipt.IncludeTrait
import io.renbeza.client.meta.receipt.LeftTrait
import io.renbeza.client.meta.receipt.LocaleTrait
import io.renbeza.client.meta.receipt.Loader
import io.renbeza.client.meta.receipt.LowercaseTrait
import io.renbeza.client.meta.receipt.Mask
import io.renbeza.client.meta.receipt.MaskStartTrait
import io.renbeza.client.meta.receipt.Optional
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
import io.renbeza.client.meta.receipt.UppercaseTrait
import io.renbeza.client.meta.receipt.VarTrait
import io.renbeza.client.meta.text.TextBlock
import io.renbeza.client.meta.text.padTo
import java.util.Locale

/**
 * Renders a layout with its field values to text lines of one width. A row is printed when its block's
 * states hold for the values and it has content: a field, or a literal that is not optional. A field
 * or group that its selector rejects, or a field without value, leaves out the group holding it.
 */
class TextRenderer @JvmOverloads constructor(private val loader: Loader = TemplateParser()) :
    ReceiptRenderer<List<String>, MutableList<String>, TextBlock> {

    /**
     * Renders [layout] filled from [data] to lines [width] wide, at least the layout's minWidth, in the
     * layout's locale when it has one (see Scope.values). A mandatory field without value throws ScanException.
     */
    @JvmOverloads
    fun render(layout: ReceiptLayout, data: LocalisedFields, width: Int = layout.minWidth): List<String> {
        // The width is never below the layout's minWidth: asking for 24 with minWidth 32 renders
        // 32 wide.
        val scope = Scope(data, layout, maxOf(width, layout.minWidth))
        onStart(scope)
        for (row in layout) {
            // Rows without a block always go on. The block test uses the values in the layout's
            // locale.
            if (row.block?.let { active(it, scope.renderer) } == false) continue
            scope.style = row
            // rowColumn counts every item of the row, nested groups included, and is reset per
            // row.
            scope.rowColumn = 0
            // A null part means a field left out the row's top group, so the row is skipped.
            val part = group(scope, row, emptyMap()) ?: continue
            // A row made only of optional literals has no content and prints nothing.
            if (hasColumns(scope, part.columns) > 0 && part.content > 0) scope.write(lines(scope, part.columns))
        }
        onRows(scope, emptyList(), scope.rowCount)
        return renderValue(scope)
    }

    /**
     * Gives the fresh result list that Scope.result holds.
     */
    override fun renderTemplate(receiptTemplate: ReceiptLayout, width: Int): MutableList<String> = ArrayList()

    override fun renderValue(scope: ReceiptRenderer.RenderScope<MutableList<String>>): List<String> = scope.result

    /**
     * Null or empty text gives no column. The first alignment among the traits becomes the
     * column's alignment, and all traits are applied as decorations.
     */
    override fun renderText(scope: ReceiptRenderer.RenderScope<MutableList<String>>, text: String?, traits: List<Decoration>) =
        text?.takeIf { it.isNotEmpty() }?.let { TextBlock(it, traits.firstOrNull { t -> t in ALIGNMENTS }).apply { decorate(traits.toSet()) } }

    override fun renderColumn(scope: ReceiptRenderer.RenderScope<MutableList<String>>, column: TextBlock?) = column?.text

    /**
     * [content] counts fields and non-optional literals, the items that make a row worth printing.
     */
    private class Part(val columns: List<TextBlock>, val content: Int)

    /**
     * An open group on the scope's stack, whose records are its trait values.
     */
    private class Frame(override val index: Group) : RecordSet {
        override val records get() = index.traits.values.toList()
        override fun iterator() = records.iterator()
    }

    /**
     * Each state of the block must be present by name, or absent when negated. E.g. "+!X" prints
     * only when no state is named X. Null states count as none. An empty flag set matches any
     * transaction state.
     */
    private fun active(block: Style, data: LocalisedFields) =
        block.states.all { state -> data.states.orEmpty().any { it.name == state.name } != state.isNegated } &&
            (block.flags.isEmpty() || data.transactionState in block.flags)

    /**
     * Gives null when the group's selector rejects it, or when one of its own fields leaves it
     * out. A nested group giving null only adds nothing, so the outer group stays.
     */
    private fun group(scope: Scope, group: Group, outer: Map<String, Trait>): Part? {
        if (!selected(scope.renderer, group, "")) return null
        onTraits(scope, group.traits.values.toList())
        val traits = inherit(outer, group)
        val columns = ArrayList<TextBlock?>()
        var content = 0
        // The frame is popped in finally, so an early return or a throw keeps depth matched.
        scope.columns += Frame(group)
        try {
            for ((index, item) in group.items.withIndex()) {
                // These scope fields are set before each item so that hooks and exceptions see the
                // current position.
                scope.formatter = group
                scope.template = item
                scope.index = index
                scope.rowColumn++
                when (item) {
                    is Style -> Unit
                    is Group -> group(scope, item, traits)?.let { columns += it.columns; content += it.content }
                    is Field2 -> if (field(scope, item, traits, columns)) content++ else return null
                    is StyledText -> {
                        scope.text = item
                        val own = inherit(traits, item)
                        columns += renderText(scope, transform(item.text, own.values, scope.renderer.locale), decorations(own))
                        if (Optional !in item) content++
                    }
                }
            }
        } finally {
            scope.columns.removeAt(scope.columns.lastIndex)
        }
        onTraitsDepth(scope, decorations(traits), scope.depth)
        return Part(filterColumns(scope, columns, decorations(traits), scope.depth), content)
    }

    /** Adds the column of [field] and gives true, or gives false when the field leaves out its group. */
    private fun field(scope: Scope, field: Field2, outer: Map<String, Trait>, columns: MutableList<TextBlock?>): Boolean {
        // A LocaleTrait makes the field read from a copy of the values formatted in that locale.
        val data = (field.traits[Trait.LOCALE] as? LocaleTrait)?.let { scope.values(it.locale) } ?: scope.renderer
        scope.parent = field
        scope.label = field.name
        val default = (field.traits[Trait.DEFAULT] as? DefaultValue)?.text
        // A label that is Optional is dropped when its field has no value. A value comes first
        // from getAliases, then from resolve. Either falls back to the default.
        var text = when {
            field.isLabel -> data.resolveName(field.name, null).takeUnless { Optional in field && data.getField(field.name) == null }
            else -> getAliases()[field.name]?.valueOf(scope) ?: data.resolve(field, default)?.first
        } ?: default
        // Selection is tested before the null check, with "" standing for a missing text.
        if (!selected(data, field, text.orEmpty())) return false
        if (text == null) {
            if (field.isMandatory) scope.raiseFormatterException("missing mandatory field ${field.name}")
            return false
        }
        // Labels are never evaluated. The text is loaded as a template and rendered with the outer
        // traits, and its columns are joined into one string. E.g. "Rate @{DCC_EXCHANGE_RATE}"
        // becomes "Rate " followed by that field. If the nested group is left out, so is this
        // field's group.
        if (!field.isLabel && (Trait.EVAL in field.traits || data.getField(field.name)?.format?.isEvaluated() == true)) {
            text = group(scope, scope.writer.load(text), outer)?.columns?.joinToString("") { it.text } ?: return false
        }
        val traits = inherit(outer, field)
        // Masks, padding and splits come from the field's own traits. Only the inherited traits
        // supply the decorations.
        val column = renderNameOrValue(scope, transform(text, field.traits.values + traits.values, data.locale), decorations(traits))
        (field.traits[Trait.VAR] as? VarTrait)?.let { scope.renderer.putField(it, renderColumn(scope, column)) }
        columns += column
        return true
    }

    /**
     * An IncludeTrait passes when its matcher matches, inverted when negated. An Exclude passes
     * when its selector does not match, inverted when negated. Every other trait passes.
     */
    private fun selected(data: LocalisedFields, template: Template, value: String) = template.traits.values.all {
        when (it) {
            is IncludeTrait -> it.matcher.matches(data, value) != it.matcher.isNegated
            is Exclude -> it.selector.matches(data, value) == it.selector.isNegated
            else -> true
        }
    }

    /** The traits passed on to the parts of [template]: decorations and case, its own alignment replacing the outer one. */
    private fun inherit(outer: Map<String, Trait>, template: Template): Map<String, Trait> {
        // Only decorations and case traits pass down. An own trait replaces an outer one with the
        // same key.
        val own = template.traits.filterValues { it is Decoration || it === UppercaseTrait || it === LowercaseTrait }
        return (if (own.values.any { it in ALIGNMENTS }) outer.filterValues { it !in ALIGNMENTS } else outer) + own
    }

    private fun decorations(traits: Map<String, Trait>) = traits.values.filterIsInstance<Decoration>()

    /**
     * Duplicates are removed and the traits are applied in their sorted order. With mask m,
     * MaskStart of width 4 turns "1234567890" into "mmmmmm7890", and PadEndTrait of width 4 turns
     * it into "1234mmmmmm". Chunk of width 4 turns "12345678" into "1234 5678" when no mask is
     * set.
     */
    private fun transform(text: String, traits: Collection<Trait>, locale: Locale) = traits.toSet().sorted().fold(text) { s, t ->
        when (t) {
            is MaskStartTrait -> "${t.masker.mask ?: Mask.DEFAULT_MASK}".repeat((s.length - t.masker.width).coerceAtLeast(0)) +
                s.takeLast(t.masker.width)
            is PadEndTrait -> s.take(t.masker.width) +
                "${t.masker.mask ?: Mask.DEFAULT_MASK}".repeat((s.length - t.masker.width).coerceAtLeast(0))
            is PadStart -> s.padStart(t.spec.width, t.spec.mask ?: ' ')
            is PadEnd -> s.padEnd(t.spec.width, t.spec.mask ?: ' ')
            is Chunk -> s.chunked(t.spec.width).joinToString("${t.spec.mask ?: ' '}")
            // Case follows the locale of the values used.
            UppercaseTrait -> s.uppercase(locale)
            LowercaseTrait -> s.lowercase(locale)
            else -> s
        }
    }

    /** Lays out the columns of a row: left, centred and right-aligned parts, or a filled separator. */
    private fun lines(scope: Scope, columns: List<TextBlock>): MutableList<String> {
        val width = scope.width
        fun justified(text: String, align: Decoration) = TextBlock(text, align).apply { justify(width) }.toList()
        // A column without an alignment counts as left. The destructuring follows the order of
        // ALIGNMENTS.
        var (left, centre, right) = ALIGNMENTS.map { a -> columns.filter { (it.align ?: LeftTrait) == a }.joinToString("") { it.text } }
        // Centred text stays centred only when it stands alone; otherwise it joins the left part.
        if (left.isNotEmpty() || right.isNotEmpty()) left += centre.also { centre = "" }
        val decorations = columns.flatMapTo(LinkedHashSet()) { it.decorations.orEmpty() }
        val (text, align) = when {
            // A separator row prints all parts as one left-aligned text.
            SeparatorFormat in decorations -> left + centre + right to LeftTrait
            right.isEmpty() -> if (centre.isEmpty()) left to LeftTrait else centre to Centre
            left.isEmpty() -> right to AlignRight
            // E.g. at width 20, "Total" and "12.50" fit: padTo is given width 15 for the left
            // part, and the total is 20 characters.
            left.length + right.length <= width -> left.padTo(width - right.length, "${scope.layout.padChar ?: ' '}") + right to LeftTrait
            else -> (justified(left, LeftTrait) + justified(right, AlignRight)).joinToString("\n") to LeftTrait
        }
        return TextBlock(text, align).apply { decorate(decorations); justify(width); applyDecorators() }.toMutableList()
    }

    /**
     * The state of one render call. It is an inner class so that it can reach the loader and
     * renderTemplate.
     */
    private inner class Scope(private val data: LocalisedFields, val layout: ReceiptLayout, override val width: Int) :
        ReceiptRenderer.RenderScope<MutableList<String>> {
        /** The entries of [data] as they were before rendering, to format again in another locale. */
        private val entries = data.associateWith { data.getField(it) }
        /**
         * Each locale's values are built once per render. Because of this, values put into
         * renderer stay visible for the whole call.
         */
        private val byLocale = HashMap<Locale, LocalisedFields>()
        override val renderer = values(layout.locale ?: data.locale)
        override val writer get() = loader
        override var label = ""
        override lateinit var template: Template
        override var parent: Field2? = null
        override val columns = ArrayList<RecordSet>()
        override var formatter: Group? = null
        override var style: Row? = null
        override var text: StyledText? = null
        override val depth get() = columns.size
        override var index = 0
        override var rowCount = 0
        override val columnCount get() = formatter?.items?.size ?: 0
        override val result = renderTemplate(layout, width)

        /** Items met in the current row so far. */
        var rowColumn = 0

        /**
         * Relative gives the position in the current group. Otherwise it gives the position in the
         * row, one less than rowColumn because rowColumn is raised before the item; e.g. the third
         * item gives 2.
         */
        override fun index(relative: Boolean) = if (relative) index else rowColumn - 1
        /**
         * Relative gives the rows written so far. Otherwise it gives the current row's position in
         * layout.rows, or -1 when it is not there.
         */
        override fun rowIndex(relative: Boolean) = if (relative) rowCount else layout.rows.indexOf(style)

        override fun write(value: MutableList<String>) {
            // rowCount counts written rows, not lines; a row can add several lines.
            result += value
            rowCount++
        }

        override fun raiseFormatterException(message: String?, cause: Throwable?): Nothing = throw ScanException(this, message, cause)

        /**
         * The values in [locale]: [data] itself in its own locale, else a copy of its [entries]. When they have
         * no localiser yet, one after the layout's date, time and currency settings is attached.
         */
        fun values(locale: Locale): LocalisedFields = byLocale.getOrPut(locale) {
            // In the data's own locale the data itself is used, so attach changes it. Other
            // locales get a new LocalisedFields built from the entries snapshot.
            val values = if (locale == data.locale) data
                else LocalisedFields(locale, data.transactionState, data.states, entries, data.strict, data.delegate)
            // A localiser that is already attached is kept.
            values.apply { if (localiser == null) attach(Formats(FormatSettings(locale, layout.dateFormat, layout.timeFormat,
                displayCurrency = layout.displayCurrency?.value()))) }
        }

        override fun toString() = "row ${rowIndex(false)}: $label"
    }

    private companion object {
        /**
         * The order left, centre, right is relied on by the destructuring in lines.
         */
        val ALIGNMENTS = listOf<Decoration>(LeftTrait, Centre, AlignRight)
    }
}
