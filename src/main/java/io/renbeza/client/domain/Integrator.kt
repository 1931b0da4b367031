/*
 * Holds an integrator's identity (id and merchant), its secret as an IntArray, an environment, and
 * the app it targets, and validates the target apps and label when it is constructed. The many
 * secondary constructors convert ByteArray or CharArray secrets through fromByteArray or
 * fromHexArray, or wrap a single target app, and all of them end at the primary constructor, whose
 * init does the checks. The init copies the target apps to a list, rejects null elements and
 * duplicate package names, picks a target when none is given, and checks or derives the label.
 * Equality compares the secret by content, while hashCode and toString leave the secret out. The
 * nested Builder gathers the same fields through chained setters, several of which keep the
 * current value on null, and build() passes them to the primary constructor so the same checks run
 * there.
 */
package io.renbeza.client.domain

import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.fromByteArray
import io.renbeza.client.fromHexArray
import io.renbeza.client.label
import io.renbeza.client.ifAvailable
import io.renbeza.client.meta.InternalRenbezaApi
import io.renbeza.client.renbezaIoAppOf
import io.renbeza.client.renbezaTargetAppOf
import io.renbeza.client.renbezaWhiteLabelAppOf
import java.util.LinkedList
import java.util.Objects

/**
 * Authentication and usage intent for the client library.
 *
 * @property id integrator identifier
 * @property merchant merchant identifier, or id if not given
 * @property secret integrator secret
 * @property target target application, derived from a single target app or any if not given
 * @property label label of target applications, if any
 */
class Integrator(
    val id: String,
    val merchant: String = id,
    @Suppress("MemberVisibilityCanBePrivate") val secret: IntArray,
    @Suppress("MemberVisibilityCanBePrivate") val environment: IntegratorEnvironment = IntegratorEnvironment.KotlinEnvironment(),
    target: RenbezaTarget? = null,
    targetApps: Collection<RenbezaTargetApp>? = null,
    label: String? = null
) {

    /**
     * A copy of this integrator that holds its own copy of the secret.
     */
    fun snapshot(): Integrator = Integrator(id, merchant, secret.copyOf(), environment, target, targetApps, label)

    /**
     * Deprecated alias that returns the same array instance as secret, not a copy, so writes
     * through it change this integrator's secret.
     */
    @Suppress("unused")
    @Deprecated(message = "use secret")
    val credentials get() = secret

    /**
     * ByteArray secrets go through fromByteArray before reaching the primary constructor; the
     * ByteArray overloads below do the same and differ only in which optional arguments they
     * forward.
     */
    constructor(id: String, merchant: String, secret: ByteArray) :
            this(id, merchant, fromByteArray(secret))

    /**
     * target is passed by name because the fourth positional parameter of the primary constructor
     * is environment; the environment keeps its KotlinEnvironment default.
     */
    constructor(id: String, merchant: String, secret: ByteArray, target: RenbezaTarget?) :
            this(id, merchant, fromByteArray(secret), target = target)

    constructor(
        id: String,
        merchant: String,
        secret: ByteArray,
        environment: IntegratorEnvironment
    ) :
            this(id, merchant, fromByteArray(secret), environment)

    constructor(
        id: String,
        merchant: String,
        secret: ByteArray,
        environment: IntegratorEnvironment,
        target: RenbezaTarget?
    ) :
            this(id, merchant, fromByteArray(secret), environment, target)

    constructor(
        id: String,
        merchant: String,
        secret: ByteArray,
        environment: IntegratorEnvironment,
        target: RenbezaTarget?,
        targetApps: Collection<RenbezaTargetApp>?
    ) :
            this(id, merchant, fromByteArray(secret), environment, target, targetApps)

    constructor(
        id: String,
        merchant: String,
        secret: ByteArray,
        environment: IntegratorEnvironment,
        target: RenbezaTarget?,
        targetApps: Collection<RenbezaTargetApp>?,
        label: String?
    ) :
            this(
                id,
                merchant,
                fromByteArray(secret),
                environment,
                target,
                targetApps,
                label
            )

    /**
     * A single target app supplies both the explicit target, taken from targetApp.target, and a
     * one-element set of apps, so init does not derive the target.
     */
    constructor(
        id: String,
        merchant: String,
        secret: ByteArray,
        environment: IntegratorEnvironment,
        targetApp: RenbezaTargetApp,
        label: String?
    ) :
            this(
                id,
                merchant,
                fromByteArray(secret),
                environment,
                targetApp.target,
                setOf(targetApp),
                label
            )

    /**
     * Passing null for target lets init derive it from the apps: exactly one app gives that app's
     * target, while no apps or several apps give ANY.
     */
    constructor(
        id: String,
        merchant: String,
        secret: ByteArray,
        environment: IntegratorEnvironment,
        targetApps: Collection<RenbezaTargetApp>?
    ) :
            this(id, merchant, fromByteArray(secret), environment, null, targetApps)

    constructor(
        id: String,
        merchant: String,
        secret: ByteArray,
        environment: IntegratorEnvironment,
        targetApps: Collection<RenbezaTargetApp>?,
        label: String?
    ) :
            this(
                id,
                merchant,
                fromByteArray(secret),
                environment,
                null,
                targetApps,
                label
            )

    /**
     * Merchant falls back to id by routing through the three-argument ByteArray constructor with
     * id in both places.
     */
    constructor(id: String, secret: ByteArray) :
            this(id, id, secret)

    constructor(id: String, secret: ByteArray, target: RenbezaTarget?) :
            this(id, id, secret, target)

    /**
     * CharArray secrets go through fromHexArray, and the CharArray overloads mirror the ByteArray
     * ones argument for argument.
     */
    constructor(id: String, merchant: String, secret: CharArray) :
            this(id, merchant, fromHexArray(secret))

    constructor(id: String, merchant: String, secret: CharArray, target: RenbezaTarget?) :
            this(id, merchant, fromHexArray(secret), target = target)

    constructor(
        id: String,
        merchant: String,
        secret: CharArray,
        environment: IntegratorEnvironment
    ) :
            this(id, merchant, fromHexArray(secret), environment)

    constructor(
        id: String,
        merchant: String,
        secret: CharArray,
        environment: IntegratorEnvironment,
        target: RenbezaTarget?
    ) :
            this(id, merchant, fromHexArray(secret), environment, target)

    constructor(
        id: String,
        merchant: String,
        secret: CharArray,
        environment: IntegratorEnvironment,
        target: RenbezaTarget?,
        targetApps: Collection<RenbezaTargetApp>?
    ) :
            this(id, merchant, fromHexArray(secret), environment, target, targetApps)

    constructor(
        id: String,
        merchant: String,
        secret: CharArray,
        environment: IntegratorEnvironment,
        target: RenbezaTarget?,
        targetApps: Collection<RenbezaTargetApp>?,
        label: String?
    ) :
            this(
                id,
                merchant,
                fromHexArray(secret),
                environment,
                target,
                targetApps,
                label
            )

    constructor(
        id: String,
        merchant: String,
        secret: CharArray,
        environment: IntegratorEnvironment,
        targetApp: RenbezaTargetApp,
        label: String?
    ) :
            this(
                id,
                merchant,
                fromHexArray(secret),
                environment,
                targetApp.target,
                setOf(targetApp),
                label
            )

    constructor(
        id: String,
        merchant: String,
        secret: CharArray,
        environment: IntegratorEnvironment,
        targetApps: Collection<RenbezaTargetApp>?
    ) :
            this(id, merchant, fromHexArray(secret), environment, null, targetApps)

    constructor(
        id: String,
        merchant: String,
        secret: CharArray,
        environment: IntegratorEnvironment,
        targetApps: Collection<RenbezaTargetApp>?,
        label: String?
    ) :
            this(
                id,
                merchant,
                fromHexArray(secret),
                environment,
                null,
                targetApps,
                label
            )

    constructor(id: String, secret: CharArray) :
            this(id, id, secret)

    constructor(id: String, secret: CharArray, target: RenbezaTarget?) :
            this(id, id, secret, target)

    /**
     * IntArray secrets are passed on as the same array, with no conversion or copy, so the
     * caller's array becomes this integrator's secret.
     */
    constructor(id: String, merchant: String, secret: IntArray) :
            this(id, merchant, secret, IntegratorEnvironment.KotlinEnvironment())

    /**
     * All three trailing nulls are spelled out so that the call resolves to the primary
     * constructor.
     */
    constructor(
        id: String,
        merchant: String,
        secret: IntArray,
        environment: IntegratorEnvironment
    ) :
            this(id, merchant, secret, environment, null, null, null)

    /**
     * Chains through the environment overload and then the label overload below, and ends at the
     * primary constructor with a null label.
     */
    constructor(id: String, merchant: String, secret: IntArray, targetApp: RenbezaTargetApp) :
            this(id, merchant, secret, IntegratorEnvironment.KotlinEnvironment(), targetApp)

    constructor(
        id: String,
        merchant: String,
        secret: IntArray,
        environment: IntegratorEnvironment,
        targetApp: RenbezaTargetApp
    ) :
            this(id, merchant, secret, environment, targetApp, null)

    /**
     * As in the ByteArray and CharArray versions, the app's target becomes the explicit target and
     * the app is wrapped in a one-element set.
     */
    constructor(
        id: String,
        merchant: String,
        secret: IntArray,
        environment: IntegratorEnvironment,
        targetApp: RenbezaTargetApp,
        label: String?
    ) :
            this(id, merchant, secret, environment, targetApp.target, setOf(targetApp), label)

    constructor(
        id: String,
        merchant: String,
        secret: IntArray,
        environment: IntegratorEnvironment,
        targetApps: Collection<RenbezaTargetApp>?
    ) :
            this(id, merchant, secret, environment, null, targetApps)

    constructor(
        id: String,
        merchant: String,
        secret: IntArray,
        environment: IntegratorEnvironment,
        targetApps: Collection<RenbezaTargetApp>?,
        label: String?
    ) :
            this(id, merchant, secret, environment, null, targetApps, label)

    constructor(id: String, secret: IntArray) :
            this(id, id, secret)

    /**
     * Skips the merchant-only overloads and goes straight to the environment-and-app overload,
     * using id as merchant and a fresh KotlinEnvironment.
     */
    constructor(id: String, secret: IntArray, targetApp: RenbezaTargetApp) :
            this(id, id, secret, IntegratorEnvironment.KotlinEnvironment(), targetApp)

    /**
     * Target applications, without nulls and with unique package names.
     */
    val targetApps: List<RenbezaTargetApp>?

    /**
     * Application that will be the target of the Renbeza client library.
     */
    val target: RenbezaTarget

    /**
     * Label of the integration, if any.
     */
    val label: String?

    init {

        // The given collection is copied with toList, so later changes to the caller's collection
        // do not reach targetApps. The null check is needed because Java callers can pass null
        // elements despite the non-null element type.
        val targetApps = targetApps?.let { targetApps ->
            targetApps.toList().also { targetApps ->

                require(targetApps.none { it == null }) {
                    "target apps cannot contain null"
                }

                // Duplicates are found by comparing the list size with the number of distinct
                // package names. For example, apps with package names a, b, a give a size of 3 but
                // only two groups, so construction throws IllegalArgumentException. An empty
                // collection passes, since 0 equals 0.
                targetApps
                    .size
                    .let { length ->
                        targetApps
                            .groupBy { it.packageName }
                            .let { groups ->

                                require(length == groups.keys.size) {
                                    "duplicate package name: $targetApps"
                                }
                            }
                    }
            }
        }

        // targetApps stays null when no apps were given, and it is an empty list when an empty
        // collection was given; the target and label logic below handles both cases.
        this.targetApps = targetApps

        /**
         * Target application.
         */
        this.target = target ?: when {
            // This when runs only without an explicit target. An empty list falls to the else
            // branch, so zero apps and two or more apps both give ANY, and only exactly one app
            // lends its own target.
            targetApps == null -> RenbezaTarget.ANY
            targetApps.size == 1 -> targetApps.first().target
            else -> RenbezaTarget.ANY
        }

        /**
         * If a [label] is given, it is checked that it does not overlap with the variant of any of
         * the [targetApps]. Otherwise the label is derived from the [targetApps].
         *
         * @throws IllegalArgumentException if a [label] is given but equals any of the [targetApps] variant.
         */
        this.label = label
            ?.ifAvailable {
                // Each app's variant is compared with the checked label, so a label "x" together
                // with an app of variant "x" throws IllegalArgumentException. When no label is
                // given, or the chain before the elvis yields null, the label comes from
                // targetApps.label instead.
                checkLabel(it).also { label ->
                    targetApps?.forEach { targetApp ->
                        require(targetApp.variant != label) {
                            "target app variant and label overlap: $targetApp !~ $label"
                        }
                    }
                }
            }
            ?: targetApps.label
    }

    /* *****************************************************************************************************************
     *  CHARACTERISTICS
     * ****************************************************************************************************************/

    override fun equals(other: Any?): Boolean {
        // The type check comes first, so a null or foreign argument returns false before the
        // identity shortcut.
        if (other !is Integrator) return false
        if (this === other) return true

        if (id != other.id) return false
        if (merchant != other.merchant) return false
        if (target != other.target) return false
        if (environment != other.environment) return false
        if (targetApps != other.targetApps) return false
        if (label != other.label) return false
        // Arrays compare by reference with !=, so the secret needs contentEquals to treat two
        // arrays with the same values as equal, such as the copy that snapshot makes.
        if (!secret.contentEquals(other.secret)) return false

        return true
    }

    override fun hashCode(): Int {
        // secret and targetApps are left out, but every hashed field is also compared in equals,
        // so equal integrators still get equal hashes.
        return Objects.hash(
            id,
            merchant,
            environment,
            target,
            label
        )
    }

    override fun toString(): String {
        // For example, id "a" with merchant "b" starts the string as "a-b", while id "a" with
        // merchant "a" starts it as just "a". The secret is never part of the result.
        var string = if (id == merchant) merchant
        else "$id-$merchant"
        string += ":$environment"
        string =
            targetApps
                ?.let { targetApps ->
                    when (target) {
                        // With apps present, an ANY target is omitted, giving "a-b:E=>[apps]",
                        // while a specific target T gives "a-b:E=>T:[apps]"; E, T and the apps
                        // print through their own toString.
                        RenbezaTarget.ANY -> "$string=>$targetApps"
                        else -> "$string=>$target:$targetApps"
                    }
                }
                ?: when (target) {
                    // Without apps, an ANY target adds nothing, so the string stays "a-b:E".
                    RenbezaTarget.ANY -> string
                    else -> "$string=>$target"
                }
        // A label is appended last, after a colon.
        string = label?.let { label -> "$string:$label" } ?: string
        return string
    }

    /* *****************************************************************************************************************
     *  BUILDER
     * ****************************************************************************************************************/

    class Builder(integrator: Integrator? = null) {

        /**
         * Builder fields start from the given integrator, or are all null when none is given.
         * Seeding from an integrator carries over its resolved target, so build passes that target
         * explicitly and it is not re-derived even if more target apps are added later.
         */
        private var id: String? = integrator?.id
        private var merchant: String? = integrator?.merchant
        private var environment: IntegratorEnvironment? = integrator?.environment
        /**
         * The seeded secret is the integrator's own array, not a copy, and build then hands that
         * same array to the new integrator.
         */
        private var secret: IntArray? = integrator?.secret
        private var target: RenbezaTarget? = integrator?.target
        /**
         * targetApps is copied into a mutable list so that targetApp can append to it without
         * touching the source integrator.
         */
        private var targetApps: MutableList<RenbezaTargetApp>? = integrator?.targetApps?.toMutableList()
        private var label: String? = integrator?.label

        fun build(): Integrator {
            // Only id and secret are mandatory. Merchant falls back to id, environment to a
            // KotlinEnvironment, and target to the one derived from the target apps.
            val id = checkNotNull(id) { "integrator id required" }
            // checkNotNull throws IllegalStateException for a missing id or secret, whereas bad
            // target apps or labels fail later in init with IllegalArgumentException.
            val secret = checkNotNull(secret) { "integrator secret required" }
            val merchant = merchant ?: id
            val environment = environment ?: IntegratorEnvironment.KotlinEnvironment()
            // The builder's mutable list is passed as it is, but init copies it with toList, so
            // further targetApp calls after build do not change an integrator that was already
            // built.
            val target = target
            val targetApps = targetApps
            val label = label
            // Without an explicit target, null is passed here, so the init derives the target from
            // a single target app, or ANY otherwise.
            return Integrator(id, merchant, secret, environment, target, targetApps, label)
        }

        /**
         * Unlike the single-field setters, clear resets every field to null, including environment
         * and secret.
         */
        fun clear() = set(null)

        /**
         * A null environment keeps the current one, so this setter can replace an environment but
         * never remove it.
         */
        fun environment(environment: IntegratorEnvironment?) = also { this.environment = environment ?: this.environment }

        fun id(
            integratorId: String?
        ) = id(integratorId, null)

        /**
         * merchant is handed merchantName even when it is null, and id(integratorId) alone always
         * passes null; an unset merchant falls back to id in build.
         */
        fun id(
            integratorId: String?,
            merchantName: String?
        ) =
            also {
                integratorId.ifAvailable {
                    id = it
                }
                merchant(merchantName)
            }

        @Suppress("MemberVisibilityCanBePrivate")
        fun javaEnvironment() =
            javaEnvironment(null)

        /**
         * Without an explicit app id, the Java, Kotlin, MAUI and Xamarin helpers use
         * IntegratorEnvironment.HardwareAppId, and each of them replaces the current environment
         * through environment().
         */
        @Suppress("MemberVisibilityCanBePrivate")
        fun javaEnvironment(description: String?) =
            javaEnvironment(description, IntegratorEnvironment.HardwareAppId)

        fun javaEnvironment(description: String?, appId: Any?) =
            environment(IntegratorEnvironment.JavaEnvironment(description, appId))

        fun kotlinEnvironment(description: String? = null) =
            kotlinEnvironment(description, IntegratorEnvironment.HardwareAppId)

        /**
         * The default for description applies only when appId is passed by name, because appId has
         * no default and comes after it.
         */
        fun kotlinEnvironment(description: String? = null, appId: Any?) =
            environment(IntegratorEnvironment.KotlinEnvironment(description, appId))

        /**
         * Set the [label] among the [Integrator] being built.
         * Note that this will overwrite any existing labels evaluated from the targets being added.
         */
        fun label(label: String?) =
            label?.let {
                // Only a non-null label is stored, and null returns the builder unchanged. A
                // stored label is checked against every target app variant when build runs init.
                this.label = it
                this
            } ?: this

        fun mauiEnvironment(
            description: String?
        ) =
            mauiEnvironment(description, IntegratorEnvironment.HardwareAppId)

        fun mauiEnvironment(description: String?, appId: Any?) =
            environment(
                IntegratorEnvironment.MauiEnvironment(
                    description,
                    appId
                )
            )

        /**
         * Sets the MAUI environment only when override is true or no environment is set yet. A
         * builder seeded from an integrator always has an environment, so override false leaves
         * that environment in place.
         */
        @InternalRenbezaApi
        fun mauiEnvironment(
            description: String,
            appId: Any?,
            override: Boolean
        ): Builder {
            if (override || this.environment == null) {
                mauiEnvironment(description, appId)
            }
            return this
        }

        fun merchant(
            merchantName: String?
        ) =
            also {
                merchantName.ifAvailable {
                    merchant = it
                }
            }

        fun secret(
            secret: ByteArray?
        ) =
            secret(secret?.let { fromByteArray(it) }, false)

        fun secret(
            secret: CharArray?
        ) =
            secret(secret?.let { fromHexArray(it) }, false)

        fun secret(
            secret: IntArray?
        ) =
            secret(secret, copy = true)

        fun secret(
            secret: IntArray?,
            copy: Boolean
        ) = also {
            // A null secret keeps the existing one, and copy decides whether the builder stores
            // the given array or its own copy. The ByteArray and CharArray setters pass false, so
            // they store the converted array as it is returned.
            this.secret = secret?.let { if (copy) it.copyOf() else it } ?: this.secret
        }

        /**
         * Every field is overwritten, so a null integrator clears the builder. The secret array is
         * shared with the integrator rather than copied.
         */
        fun set(integrator: Integrator?) = also {
            id = integrator?.id
            merchant = integrator?.merchant
            secret = integrator?.secret
            environment = integrator?.environment
            target = integrator?.target
            targetApps = integrator?.targetApps?.toMutableList()
            label = integrator?.label
        }

        /**
         * This helper takes variant before target, while renbezaIoAppOf is called with target
         * first.
         */
        @Suppress("unused")
        fun renbezaIoApp(
            variant: String,
            target: RenbezaTarget
        ) =
            targetApp(renbezaIoAppOf(target, variant))

        @Suppress("unused")
        @Deprecated("use renbezaIoApp", ReplaceWith("Builder.renbezaIoApp(variant, target)"))
        fun renbezaIoAppOf(
            variant: String,
            target: RenbezaTarget
        ) = renbezaIoApp(variant, target)

        /**
         * The app is added and then label becomes the builder's label. As a result, build throws
         * IllegalArgumentException if that label equals the variant of any added app, including
         * this one, because init rejects such an overlap.
         */
        fun renbezaWhiteLabelApp(
            label: String,
            variant: String,
            target: RenbezaTarget
        ) =
            targetApp(renbezaWhiteLabelAppOf(label, target, variant))
                .label(label)

        @Suppress("unused")
        @Deprecated("use renbezaWhiteLabelApp", ReplaceWith("Builder.renbezaWhiteLabelApp(label, variant, target)"))
        fun renbezaWhiteLabelAppOf(
            label: String,
            variant: String,
            target: RenbezaTarget
        ) = renbezaWhiteLabelApp(label, variant, target)

        /**
         * Null leaves the current target unchanged, and an unset target lets init derive the
         * target from the apps.
         */
        fun target(
            target: RenbezaTarget?
        ) =
            also {
                if (target != null) this.target = target
            }

        /**
         * Appends to the existing list, or creates a LinkedList for the first app. Duplicates are
         * not checked here: two apps with the same package name are both accepted and are only
         * rejected by init when build runs.
         */
        fun targetApp(targetApp: RenbezaTargetApp?) =
            also {
                if (targetApp != null) {
                    targetApps?.add(targetApp)
                        ?: run {
                            targetApps =
                                LinkedList<RenbezaTargetApp>()
                                    .also { targetApps ->
                                        targetApps.add(targetApp)
                                    }
                        }
                }
            }

        fun targetApp(
            packageName: String,
            target: RenbezaTarget
        ) =
            targetApp(renbezaTargetAppOf(packageName, target))

        fun targetApp(
            name: String,
            variant: String,
            target: RenbezaTarget
        ) =
            targetApp(renbezaTargetAppOf(name, variant, target))

        /**
         * Each app goes through targetApp(RenbezaTargetApp?), so null elements are skipped, and a
         * null collection leaves the builder unchanged.
         */
        fun targetApp(
            targetApps: Collection<RenbezaTargetApp>?
        ) =
            targetApps?.fold(this) { builder, targetApp ->
                builder.targetApp(targetApp)
            } ?: this

        @Suppress("MemberVisibilityCanBePrivate")
        fun xamarinEnvironment(description: String?) =
            xamarinEnvironment(description, IntegratorEnvironment.HardwareAppId)

        fun xamarinEnvironment(description: String?, appId: Any?) =
            environment(
                IntegratorEnvironment.XamarinEnvironment(
                    description,
                    appId
                )
            )

        /**
         * Follows the same rule as the internal MAUI overload and writes only when override is
         * true or no environment is set yet; unlike that overload, description may be null here.
         */
        @InternalRenbezaApi
        fun xamarinEnvironment(
            description: String?,
            appId: Any?,
            override: Boolean
        ): Builder {
            if (override || this.environment == null) {
                xamarinEnvironment(description, appId)
            }
            return this
        }

    }
}
