/*
 * Defines the contract a receipt renderer implements, with type parameters for a value result T,
 * an output O and a column type C. Only renderValue, renderText and renderTemplate must be
 * provided. Every other member has a default that does nothing, passes data through or rejects it.
 * Each call receives a RenderScope exposing the current template, position, counts and output. The
 * scope's write and raiseFormatterException are how results leave and how rendering aborts.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.Column.ColumnValue
import io.renbeza.client.meta.receipt.Decoration
import io.renbeza.client.meta.receipt.Field2
import io.renbeza.client.meta.receipt.Group
import io.renbeza.client.meta.receipt.Loader
import io.renbeza.client.meta.receipt.ReceiptLayout
import io.renbeza.client.meta.receipt.Row
import io.renbeza.client.meta.receipt.StyledText
import io.renbeza.client.meta.receipt.Template
import io.renbeza.client.meta.receipt.Trait

interface ReceiptRenderer<T, O, C> {
    fun renderValue(scope: RenderScope<O>): T
    fun renderText(scope: RenderScope<O>, text: String?, traits: List<Decoration>): C?
    fun renderTemplate(receiptTemplate: ReceiptLayout, width: Int): O
    /**
     * Rejects every column by default, because raiseFormatterException returns Nothing. An
     * implementation that uses columns must override this.
     */
    fun renderColumn(scope: RenderScope<O>, column: C?): String? {
        return scope.raiseFormatterException("var not supported: $column")
    }

    fun filterColumns(scope: RenderScope<O>, columns: List<C?>, traits: List<Decoration>, depth: Int): List<C> = columns.filterNotNull()
    fun getAliases(): Map<String, ColumnValue<O>> = emptyMap()

    fun onTraits(scope: RenderScope<O>, traits: List<Trait?>) = Unit
    fun onTraitsDepth(scope: RenderScope<O>, traits: List<Decoration>, depth: Int) = Unit

    /**
     * Returns 1 when at least one column is non-null and 0 otherwise, including for an empty list.
     */
    fun hasColumns(scope: RenderScope<O>, columns: List<C?>): Int =
        if (columns.any { it != null }) 1 else 0

    fun renderNameOrValue(scope: RenderScope<O>, nameOrValue: String?, traits: List<Decoration>): C? = renderText(scope, nameOrValue, traits)
    fun stringify(scope: RenderScope<O>, result: T): String = "$result"

    fun onStart(scope: RenderScope<O>): Unit = Unit
    fun onRows(scope: RenderScope<O>, traits: List<Trait?>, nonEmptyRows: Int) = Unit

    interface RenderScope<O> {
        val writer: Loader
        val label: String
        val renderer: LocalisedFields
        val template: Template
        val parent: Field2?
        val columns: List<RecordSet>
        val formatter: Group?
        val style: Row?
        val text: StyledText?
        val depth: Int
        val index: Int
        val width: Int?
        val rowCount: Int
        val columnCount: Int
        val result: O

        fun index(relative: Boolean = true): Int
        fun rowIndex(relative: Boolean = true): Int
        /**
         * The cast is unchecked because T is erased, so a wrong type only fails where the caller
         * uses the result.
         */
        fun <T : Template> getTypedTemplate(): T = template as T
        fun write(value: O)
        /**
         * Declared to return Nothing, so implementations must throw, and callers can use it as an
         * expression, as renderColumn does.
         */
        fun raiseFormatterException(message: String? = null, cause: Throwable? = null): Nothing
    }
}
