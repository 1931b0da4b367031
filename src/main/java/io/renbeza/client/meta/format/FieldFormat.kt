package io.renbeza.client.meta.format

/** How a field value is taken into a receipt. */
enum class FieldFormat {
    /** The value is printed as it is. */
    INCLUDE,

    /** The value holds template tags that are rendered in its place. */
    INCLUDE_EVAL;

    fun isEvaluated() = this == INCLUDE_EVAL
}
