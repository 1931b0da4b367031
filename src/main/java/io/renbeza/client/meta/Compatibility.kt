package io.renbeza.client.meta

import java.lang.annotation.Inherited

/**
 * Annotation stating that comparing the Renbeza SDK version to [version] using [operator] gives
 * [outcome].
 *
 * The [note] may add a note on the compatibility between two or more SDK versions.
 *
 * This annotation is repeatable and is only kept in source.
 *
 * @param version The version to compare the Renbeza SDK version to.
 * @param operator The operator indicating how to compare [version].
 * @param outcome The outcome of the comparison.
 * @param note The optional note to clarify the [Compatibility] in a human readable format.
 */
@MustBeDocumented
@Inherited
@Repeatable
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.VALUE_PARAMETER,
)
/**
 * Source retention only: the annotation is absent from compiled classes and cannot be read by
 * reflection at runtime.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class Compatibility(
    /** The version to compare with. */
    val version: String,
    /** The way in which the comparison must be done. */
    val operator: RenbezaSdk = RenbezaSdk.GreaterThan,
    /** The outcome. */
    val outcome: Outcome = Outcome.SUPPORTED,
    /** The optional note. */
    val note: String = "",
)

/** How the Renbeza SDK version is compared to the version of a [Compatibility]. */
enum class RenbezaSdk {
    LessThan, EqualTo, GreaterThan
}

/** The outcome a [Compatibility] states. */
enum class Outcome {
    SUPPORTED, UNSUPPORTED
}
