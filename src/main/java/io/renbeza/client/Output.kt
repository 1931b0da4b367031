package io.renbeza.client

/**
 * An object that renders itself in the format an OutputType names. Every overload below ends up in
 * the five-argument toOutput, with alternate false and index, log level and tag null unless given.
 */
interface Output {

    /**
     * Defaults to true. Processed redeclares it without a body, so its implementations must decide
     * for themselves.
     */
    fun immutable(): Boolean = true

    /**
     * Outputs the given type.
     *
     * @param type      the output type used to decide what format to print
     * @see toOutput
     */
    fun <T> toOutput(type: OutputType<T>): T? = toOutput(type, false, null, null, null)

    /**
     * Outputs the given type.
     *
     * @param type      the output type used to decide what format to print
     * @param index     the index to assume this is the ith item in an array (or null if not part of an array)
     * @see toOutput
     */
    fun <T> toOutput(type: OutputType<T>, index: Int?): T? = toOutput(type, false, index, null, null)

    /**
     * Outputs the given type.
     *
     * @param type      the output type used to decide what format to print
     * @param alternate prints output using "alternate mode"
     * @see toOutput
     */
    fun <T> toOutput(type: OutputType<T>, alternate: Boolean): T? = toOutput(type, alternate, null, null, null)

    /**
     * Outputs the given type.
     *
     * @param type      the output type used to decide what format to print
     * @param alternate prints output using "alternate mode"
     * @param index     the index to assume this is the ith item in an array (or null if not part of an array)
     * @see toOutput
     */
    fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?): T? = toOutput(type, alternate, index, null, null)

    /**
     * Outputs the given type.
     *
     * @param type      the output type used to decide what format to print
     * @param alternate prints output using "alternate mode"
     * @param index     the index to assume this is the ith item in an array (or null if not part of an array)
     * @param logLevel  the log level to use, or null
     * @param tag       the message tag to use, or null
     */
    fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int? = null, logLevel: Int?, tag: String?): T?

}
