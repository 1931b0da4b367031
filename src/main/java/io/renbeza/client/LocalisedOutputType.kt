package io.renbeza.client

import java.util.Locale

/**
 * An output type that delegates to another output type, with a specific locale and display currency.
 */
class LocalisedOutputType<T>(val delegate: OutputType<T>, val locale: Locale, val displayCurrency: Int = 1) : OutputType<T> {

    /**
     * Only the delegate is compared; locale and displayCurrency are ignored. The other type is
     * first reduced via OutputUtil.delegate. Null or a non-OutputType compares the delegate to
     * null and gives false.
     */
    override fun equals(other: Any?): Boolean {
        val type = other as? OutputType<*>
        return this.delegate == type?.let { it.delegate() }
    }

    /**
     * Hashes the delegate only, consistent with equals.
     */
    override fun hashCode(): Int {
        return delegate.hashCode()
    }

    /**
     * Derive the response from the provided output.
     *
     * @param output Output to use as a source.
     * @param index The optional index related to the output, `null` for the first occurrence.
     * @return The response, or `null`.
     */
    override fun outputFrom(output: Output?, index: Int?): T? {
        // Forwards the arguments unchanged; locale and displayCurrency stay on this wrapper.
        return delegate.outputFrom(output, index)
    }

    /**
     * Derive the response from the provided output.
     *
     * @param output Output to use as a source.
     * @param index The optional index related to the output, `null` for the first occurrence.
     * @param logLevel An optional log level.
     * @param tag A optional label related to the output.
     * @return The response, or `null`.
     */
    override fun outputFrom(output: Output?, index: Int?, logLevel: Int?, tag: String?): T? {
        return delegate.outputFrom(output, index, logLevel, tag)
    }

    override fun outputFrom(output: Output?, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? {
        return delegate.outputFrom(output, alternate, index, logLevel, tag)
    }

    /**
     * Provide a debug only string representation of this instance.
     *
     * @return A debug only string representation.
     */
    override fun toString(): String {
        // displayCurrency is not shown.
        return "$delegate:$locale"
    }

}
