package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.OutputType

/**
 * A terminal configured at an acquirer, iterable over the **AIDs** it supports.
 */
interface AcquirerTerminal : TerminalPolicy, Policy, Output, Iterable<Aid> {

    /**
     * The payment processor used for this terminal's payments.
     */
    override val processor: PaymentProcessor

    /**
     * The identifier of this terminal, by default the [acquirerTerminalId].
     */
    val id: String?
        get() = acquirerTerminalId

    /**
     * The terminal id of this terminal, if any.
     */
    val terminalId: String?

    /**
     * The id you need to use for the transaction requests for this terminal, if any.
     */
    val acquirerTerminalId: String?

    /**
     * The acquirer store id where this terminal is located, if at all specified.
     */
    val acquirerStoreId: String?

    /** Whether this is the terminal used when a request names none. */
    val isDefault: Boolean

    /** The acquirer terminal is always explicit, i.e. **not** derived. */
    override val derived: Boolean
        get() = false

    /**
     * Redeclared abstract so each implementation must supply value equality. Keep it in step with
     * hashCode below.
     */
    override fun equals(other: Any?): Boolean

    override fun hashCode(): Int
    /**
     * Required as well, so no implementation falls back to the default identity string.
     */
    override fun toString(): String

    /**
     * Encodes this object as a property, serialization, or string.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T?
}
