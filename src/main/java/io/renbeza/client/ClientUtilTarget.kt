@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

import io.renbeza.client.domain.checkLabel
import io.renbeza.client.meta.InternalRenbezaApi
import java.util.Locale

/**
 * Lower-case the given [value] and verify it only contains `a-z`, `0-9`, `.`, `-` and `_`.
 *
 * @param value the value to check.
 * @param name the name of the value, used in the failure message.
 * @return the lower-cased value.
 * @throws IllegalArgumentException if the value contains other characters.
 */
@InternalRenbezaApi
fun checkName(value: String, name: String): String {
    // Locale.ROOT keeps lower-casing independent of the device locale, so the same input always
    // yields the same name.
    val lowerCase = value.lowercase(Locale.ROOT)
    // The pattern is compiled on every call, and the message reports the value as passed in, not
    // lower-cased.
    if (Regex("[^a-z0-9.\\-_]").containsMatchIn(lowerCase)) {
        throw IllegalArgumentException("invalid $name: '$value'")
    }
    return lowerCase
}

/**
 * Group the names of this map by their [RenbezaTarget].
 *
 * @return the map of targets to names.
 */
fun Map<String, RenbezaTarget>.byTargets(): Map<RenbezaTarget, List<String>> {
    // Lists keep the map's iteration order of names.
    return entries.groupBy({ it.value }, { it.key })
}

/**
 * Group the apps of this set by their [RenbezaTarget].
 *
 * @return the map of targets to apps.
 */
fun Set<RenbezaTargetApp>.byTargets(): Map<RenbezaTarget, List<RenbezaTargetApp>> {
    return groupBy { it.target }
}

/**
 * Destructuring order is packageName, target, variant, name, app.
 */
operator fun RenbezaTargetApp.component1(): String = packageName

operator fun RenbezaTargetApp.component2(): RenbezaTarget = target

operator fun RenbezaTargetApp.component3(): String? = variant

operator fun RenbezaTargetApp.component4(): String = name

operator fun RenbezaTargetApp.component5(): RenbezaApp = app

/**
 * Get the white label of this app.
 *
 * @return the white label, or `null` when this is not a white label app.
 */
val RenbezaTargetApp.label: String?
    get() {
        return when (app) {
            RenbezaApp.WHITE_LABEL -> {
                // The label is derived by stripping the prefix of the name.
                checkLabel(name.drop("io.renbeza.".length), this)
            }
            else -> null
        }
    }

/**
 * Get the white label shared by all these apps.
 *
 * @return the shared white label, or `null` when any app has no label or the labels differ.
 */
val Iterable<RenbezaTargetApp>?.label: String?
    get() {
        // An empty iterable also yields null, since no label is ever set.
        if (this == null) return null
        var label: String? = null
        for (app in this) {
            // One unlabelled app makes the shared label null.
            val appLabel = app.label ?: return null
            if (label == null) {
                label = appLabel
            } else if (label != appLabel) {
                return null
            }
        }
        return label
    }

/**
 * Create a new [RenbezaTargetApp] using the default `io.renbeza.*` name provisions.
 *
 * @param variant the application variant.
 * @param target the targetted build type.
 */
fun renbezaIoAppOf(target: RenbezaTarget = RenbezaTarget.PRODUCTION, variant: String? = null): RenbezaTargetApp? {
    // Production ignores variant. Any other target than production or sandbox needs a variant,
    // otherwise null is returned.
    return when (target) {
        RenbezaTarget.PRODUCTION -> RenbezaTargetApp.Factory.of(
                packageName = "io.renbeza",
                target = RenbezaTarget.PRODUCTION
        )
        RenbezaTarget.SANDBOX -> RenbezaTargetApp.Factory.of(
                basePackage = "io.renbeza",
                variantName = variant ?: "sandbox",
                target = RenbezaTarget.SANDBOX
        )
        else -> variant?.run {
            RenbezaTargetApp.Factory.of(
                    basePackage = "io.renbeza",
                    variantName = this,
                    target = RenbezaTarget.ANY
            )
        }
    }
}

// TODO kDocify
fun renbezaTargetAppOf(
        packageName: String,
        target: RenbezaTarget = RenbezaTarget.ANY
): RenbezaTargetApp {
    return RenbezaTargetApp.Factory.of(
            packageName = packageName,
            target = target
    )
}

// TODO kDocify
fun renbezaTargetAppOf(
        name: String,
        variant: String,
        target: RenbezaTarget = RenbezaTarget.ANY
): RenbezaTargetApp {
    return RenbezaTargetApp.Factory.of(
            basePackage = name,
            variantName = variant,
            target = target
    )
}

/**
 * Create a new [RenbezaTargetApp] using the default `io.renbeza.*` name provisions.
 *
 * @param label the white label.
 * @param variant the application variant.
 * @param target the targetted build type.
 */
fun renbezaWhiteLabelAppOf(
        label: String,
        target: RenbezaTarget = RenbezaTarget.PRODUCTION,
        variant: String? = null
): RenbezaTargetApp? {
    // Same rules as renbezaIoAppOf, with the label appended to the name.
    return when (target) {
        RenbezaTarget.PRODUCTION -> RenbezaTargetApp.Factory.of(
                packageName = "io.renbeza.$label",
                target = RenbezaTarget.PRODUCTION
        )
        RenbezaTarget.SANDBOX -> RenbezaTargetApp.Factory.of(
                basePackage = "io.renbeza.$label",
                variantName = variant ?: "sandbox",
                target = RenbezaTarget.SANDBOX
        )
        else -> variant?.run {
            RenbezaTargetApp.Factory.of(
                    basePackage = "io.renbeza.$label",
                    variantName = this,
                    target = RenbezaTarget.ANY
            )
        }
    }
}

/**
 * Convert a set of [RenbezaTargetApp]'s into a map of [RenbezaTarget]'s by their name.
 *
 * @return the map of names to targets.
 */
fun Set<RenbezaTargetApp>.toRenbezaTargets(): Map<String, RenbezaTarget> {
    // On duplicate names the last app iterated wins.
    return associate {
        it.name to it.target
    }
}
