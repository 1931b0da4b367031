package io.renbeza.client

/**
 * The target format an Output is rendered into, giving a T. Every overload forwards to the
 * five-argument outputFrom with alternate false. The first overload also passes a null log level
 * and tag. Output.toOutput is the same conversion seen from the output's side.
 */
interface OutputType<T> {

    /**
     * Outputs the given output in this type.
     *
     * @param output    the output to write
     * @param index     the index to assume this is the ith item in an array (or null if not part of an array)
     * @see Output.toOutput
     */
    fun outputFrom(output: Output?, index: Int? = null): T? = outputFrom(output, false, index, null, null)

    /**
     * Outputs the given output in this type.
     *
     * @param output    the output to write
     * @param index     the index to assume this is the ith item in an array (or null if not part of an array)
     * @param logLevel  the log level to use, or null
     * @param tag       the message tag to use, or null
     * @see Output.toOutput
     */
    fun outputFrom(output: Output?, index: Int?, logLevel: Int?, tag: String?): T? = outputFrom(output, false, index, logLevel, tag)

    /**
     * Outputs the given output in this type.
     *
     * @param output    the output to write
     * @param alternate prints output using "alternate mode"
     * @param index     the index to assume this is the ith item in an array (or null if not part of an array)
     * @param logLevel  the log level to use, or null
     * @param tag       the message tag to use, or null
     * @see Output.toOutput
     */
    fun outputFrom(output: Output?, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T?

}
