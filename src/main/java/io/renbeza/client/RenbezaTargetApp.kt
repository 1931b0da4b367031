package io.renbeza.client

import io.renbeza.client.meta.DelicateRenbezaApi

/**
 * Description of a target app; defined by base name, implementation name, and variant name.
 */
@DelicateRenbezaApi
class RenbezaTargetApp @JvmOverloads @DelicateRenbezaApi constructor(

    /** The base name. */
    baseName: String,

    /** The targeted implementation name. */
    val target: RenbezaTarget = RenbezaTarget.ANY,

    /** The variant name or null. */
    variantName: String? = null,

    ) {

    /**
     * The normalized base name; a missing value is reported as "name" when a variant is given,
     * otherwise as "package name".
     */
    val name: String = baseName.ifAvailable { checkName(baseName, if (variantName.isNullOrBlank()) "package name" else "name") }
        ?: throw IllegalArgumentException("missing ${if (variantName.isNullOrBlank()) "package name" else "name"}")

    /** Represents the variant name or null if there is no variant name. */
    val variant: String? = variantName.ifAvailable {
        // Needs name, so name must stay declared above this property.
        checkName(it, "variant").also {
            // Rejects a variant already present at the end of the normalized name, e.g. base
            // "a.b.dev" with variant "dev". Otherwise packageName would hold the variant twice.
            if (name.endsWith(".$it")) {
                throw IllegalArgumentException("name cannot end with variant: $baseName !~ $variantName")
            }
        }
    }

    /** The package name of the concrete app. */
    val packageName = if (variant != null) "$name.$variant" else name

    /** The application type as defined by the base name. */
    val app: RenbezaApp by lazy(mode = LazyThreadSafetyMode.NONE) {
        // The exact match must come before the prefix check, because "io.renbeza" also starts with
        // "io.renbeza" and would otherwise become WHITE_LABEL. With LazyThreadSafetyMode.NONE a
        // concurrent first read may compute this twice, which gives the same result.
        when {
            name == "io.renbeza" -> RenbezaApp.RENBEZA_IO
            name.startsWith("io.renbeza") -> RenbezaApp.WHITE_LABEL
            else -> RenbezaApp.THIRD_PARTY
        }
    }

    /** @see Renbeza.clientForTarget */
    companion object Factory {
        /** @see Renbeza.clientForTarget */
        @JvmStatic
        @DelicateRenbezaApi
        fun of(basePackage: String): RenbezaTargetApp =
            of(basePackage, RenbezaTarget.ANY)

        /** @see Renbeza.clientForTarget */
        @JvmStatic
        @DelicateRenbezaApi
        fun of(packageName: String, target: RenbezaTarget): RenbezaTargetApp =
            RenbezaTargetApp(packageName, target, null)

        /** @see Renbeza.clientForTarget */
        @JvmStatic
        @DelicateRenbezaApi
        fun of(basePackage: String, variantName: String): RenbezaTargetApp =
            of(basePackage, variantName, RenbezaTarget.ANY)

        /** @see Renbeza.clientForTarget */
        @JvmStatic
        @DelicateRenbezaApi
        fun of(basePackage: String, variantName: String, target: RenbezaTarget): RenbezaTargetApp =
            RenbezaTargetApp(basePackage, target, variantName)
    }

    /**
     * Only packageName and target count. Base and variant names are not compared directly, so
     * different splits giving one package name are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is RenbezaTargetApp) return false
        if (other === this) return true
        return packageName == other.packageName && target == other.target
    }

    /**
     * Consistent with equals, because toString(false) is built from packageName and target only.
     */
    override fun hashCode(): Int =
        toString().hashCode()

    override fun toString(): String =
        toString(false)

    /**
     * Passing true forces the lazy app value to be computed.
     */
    fun toString(includeApp: Boolean): String =
        "$packageName: $target".let { if (!includeApp) it else "$it ($app)" }

}
