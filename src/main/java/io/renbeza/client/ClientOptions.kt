package io.renbeza.client

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import io.renbeza.client.domain.Integrator
import io.renbeza.client.meta.DelicateRenbezaApi
import io.renbeza.client.meta.ExperimentalRenbezaApi
import io.renbeza.client.meta.StatsOptions
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The set of options used to configure a client.
 *
 * Using the [Builder], which is also accessible via [builder] of a client options instance, a client instance can be created:
 *
 * ```kotlin
 * val client = ClientOptions.Builder()
 *     .context(context)
 *     .integrator(integrator)
 *     .newClient()
 * ```
 *
 * When using the builder, the application (via a context) and the integrator are required options; all others have defaults.
 *
 * @property activityToResume The component name of the activity to resume.
 * @property application The application of the context given on creation.
 * @property compatibility The compatibility level of the client.
 * @property failureHandler The handler called whenever a client failure occurred.
 * @property handler An optional handler for the client.
 * @property integrator The configuration details of the integrator making use of the Renbeza Client.
 * @property logOptions The options that determine what will be logged by the Renbeza Client, and how.
 * @property requestHandler The handler for requests of the client.
 * @property resumed Whether the client is resumed, if set.
 * @property resumedDeadline The resumed deadline in milliseconds.
 * @property stickiness The stickiness level of the client.
 * @property switchBackTimeout The switch back timeout in milliseconds, or `null` when not set.
 * @property threadNaming `true` when Renbeza will give its background processing threads a name.
 */
open class ClientOptions @JvmOverloads constructor(
    context: Context,

    val integrator: Integrator,

    @property:DelicateRenbezaApi open val activityToResume: ComponentName? = null,

    override val handler: Handler? = null,

    open val logOptions: LogOptions? = null,

    open val failureHandler: FailureHandler? = null,

    open val requestHandler: RequestHandler? = null,

    open val clientHandler: ClientHandler? = null,

    open val stickiness: ClientStickiness = ClientStickiness.MAXIMUM,

    @property:DelicateRenbezaApi open val compatibility: ClientCompatibility = ClientCompatibility.FULL,

    @property:DelicateRenbezaApi open val resumed: Boolean? = true,

    @property:DelicateRenbezaApi @property:ExperimentalRenbezaApi open val resumedDeadline: Long = 0L,

    open val switchBackTimeout: Long? = null,

    @property:DelicateRenbezaApi open val statsOptions: StatsOptions? = null,

    override val threadNaming: Boolean = true,

    @property:DelicateRenbezaApi open val defaultPosLocale: Locale? = null,

    @property:DelicateRenbezaApi open val supportability: ClientCompatibility = ClientCompatibility.PARTIAL,

) : Handled {

    /**
     * Hard cast: if the application context is not an Application, construction throws
     * ClassCastException. Builder.context uses a safe cast instead and reports "application
     * required" from build.
     */
    val application: Application = context.applicationContext as Application

    /** Create a new builder instance fixed to the current options, to create new clients with. */
    fun builder(): Builder = Builder(this)

    /**
     * Create a copy of these options with the given values replaced. The compatibility is raised to at least
     * [ClientCompatibility.PARTIAL], and the resumed value and application are kept.
     */
    @JvmOverloads
    fun copy(
        logOptions: LogOptions? = this.logOptions,
        compatibility: ClientCompatibility? = this.compatibility,
        stickiness: ClientStickiness? = this.stickiness,
        handler: Handler? = this.handler,
        activityToResume: ComponentName? = this.activityToResume,
        failureHandler: FailureHandler? = this.failureHandler(),
        requestHandler: RequestHandler? = this.requestHandler(),
        clientHandler: ClientHandler? = this.clientHandler(),
        resumedDeadline: Long? = null,
        switchBackTimeout: Long? = null,
        statsOptions: StatsOptions? = null,
        threadNaming: Boolean? = this.threadNaming,
        defaultPosLocale: Locale? = this.defaultPosLocale,
        supportability: ClientCompatibility? = this.supportability,
        integrator: Integrator? = null,
    ): ClientOptions {
        // Only some nulls keep the current value. For resumedDeadline, switchBackTimeout,
        // statsOptions and integrator, null keeps the current value, so this copy cannot clear
        // them. For stickiness, threadNaming and supportability, null resets to the fixed default
        // (MAXIMUM, true, PARTIAL), not to the current value. A null compatibility becomes FULL,
        // and any other level is raised to at least PARTIAL. The resumed value is always passed
        // through unchanged.
        return ClientOptions(
            application,
            integrator ?: this.integrator,
            activityToResume,
            handler,
            logOptions,
            failureHandler,
            requestHandler,
            clientHandler,
            stickiness ?: ClientStickiness.MAXIMUM,
            compatibility?.coerceAtLeast(ClientCompatibility.PARTIAL) ?: ClientCompatibility.FULL,
            resumed,
            resumedDeadline ?: this.resumedDeadline,
            switchBackTimeout ?: this.switchBackTimeout,
            statsOptions ?: this.statsOptions,
            threadNaming ?: true,
            defaultPosLocale,
            supportability ?: ClientCompatibility.PARTIAL,
        )
    }

    /** Return the integrator, compatibility, supportability and stickiness of these options. */
    override fun toString(): String = "ClientOptions[$integrator; $compatibility; $supportability; $stickiness]"
    
    /**
     * Builder for easily creating client options instances, and building integrators and clients.
     * Unless this builder is already otherwise initialized (via a client options instance)
     * the application (via [context]) and [integrator] must be set, the rest uses defaults.
     */
    class Builder(clientOptions: ClientOptions? = null) {

        /**
         * Every field except the target starts from the given options, or null without them. With
         * a null target, buildIntegrator returns the integrator unchanged.
         */
        private var app: Application? = clientOptions?.application
        private var integ: Integrator? = clientOptions?.integrator
        private var targ: RenbezaTarget? = null
        private var log: LogOptions? = clientOptions?.logOptions
        private var stat: StatsOptions? = clientOptions?.statsOptions
        private var compat: ClientCompatibility? = clientOptions?.compatibility
        private var support: ClientCompatibility? = clientOptions?.supportability
        /**
         * Without source options this stays null, and build passes null on rather than the
         * constructor default of true.
         */
        private var resume: Boolean? = clientOptions?.resumed
        private var sticky: ClientStickiness? = clientOptions?.stickiness
        private var hndlr: Handler? = clientOptions?.handler
        private var naming: Boolean? = clientOptions?.threadNaming
        private var activity: ComponentName? = clientOptions?.activityToResume
        private var failure: FailureHandler? = clientOptions?.failureHandler
        private var request: RequestHandler? = clientOptions?.requestHandler
        private var client: ClientHandler? = clientOptions?.clientHandler
        private var deadline: Long? = clientOptions?.resumedDeadline
        private var timeout: Long? = clientOptions?.switchBackTimeout
        private var locale: Locale? = clientOptions?.defaultPosLocale

        /** Set the application needed by the Renbeza SDK (required); `null` when the application context is not an [Application]. */
        fun context(context: Context) = apply {
            // A context whose application context is not an Application sets this to null. That
            // also clears any application set earlier, and build then throws.
            this.app = context.applicationContext as? Application
        }

        /** Set the integrator configuration (required). */
        fun integrator(integrator: Integrator) = apply {
            this.integ = integrator
        }

        /** Set the integrator configuration as described by the builder. */
        fun integrator(integrator: Integrator.Builder): Builder = integrator(integrator.build())

        /** Override the target that was set in [integrator]. */
        fun target(target: RenbezaTarget?) = apply {
            // Null removes the override, so buildIntegrator keeps the integrator's own target.
            this.targ = target
        }

        /** Set the log configuration for the Renbeza SDK (optional). */
        fun logOptions(logLevel: LogOptions?) = apply {
            this.log = logLevel
        }

        /** Shorthand to set the log configuration for the Renbeza SDK by level and an optional output type. */
        @JvmOverloads
        fun logOptions(logLevel: Int, outputType: OutputType<*>? = null): Builder = logOptions(LogOptions(logLevel, outputType))

        /** Shorthand to set the log configuration for the Renbeza SDK by level, an optional output type and directory. */
        @Deprecated("No longer supported")
        @JvmOverloads
        fun logOptions(logLevel: Int, outputType: OutputType<*>? = null, dir: File?): Builder = logOptions(LogOptions(logLevel, outputType, dir))

        /** Set the stats configuration for the Renbeza SDK (optional). */
        @DelicateRenbezaApi fun statsOptions(statsOptions: StatsOptions?) = apply {
            this.stat = statsOptions
        }

        /** Shorthand to set the stats configuration for the Renbeza SDK by level, request limit (`3` by default), time limits and callback ids. */
        @DelicateRenbezaApi
        @JvmOverloads
        fun statsOptions(
            logLevel: Int,
            requestLimit: Int = 3,
            waitLimit: Long? = null,
            execLimit: Long? = null,
            respLimit: Long? = null,
            durationTotalLimit: Long? = null,
            callbackIds: Collection<Int>? = null,
        ): Builder = statsOptions(StatsOptions(
            logLevel,
            callbackIds?.toSet(),
            requestLimit,
            waitLimit,
            execLimit,
            respLimit,
            durationTotalLimit,
        ))

        /** Choose the Renbeza compatibility for the new client instance. By default [ClientCompatibility.FULL] is used; any value is raised to at least [ClientCompatibility.PARTIAL]. */
        @DelicateRenbezaApi fun compatibility(compatibility: ClientCompatibility?) = apply {
            // Stored as given; raising to PARTIAL and the FULL default for null happen only in
            // build.
            this.compat = compatibility
        }

        /** Choose the Renbeza supportability for the new client instance. By default [ClientCompatibility.PARTIAL] is used. */
        @DelicateRenbezaApi fun supportability(supportability: ClientCompatibility?) = apply {
            this.support = supportability
        }

        /** Set whether the client is resumed. */
        @DelicateRenbezaApi fun resumed(resumed: Boolean?) = apply {
            this.resume = resumed
        }

        /** Set the handler for the client. */
        fun handler(handler: Handler?) = apply {
            this.hndlr = handler
        }

        /** Set the activity to resume. */
        @DelicateRenbezaApi fun activityToResume(activityToResume: ComponentName?) = apply {
            this.activity = activityToResume
        }

        /** Set the thread naming to be used by the Renbeza SDK. By default this is enabled. */
        fun threadNaming(threadNaming: Boolean?) = apply {
            this.naming = threadNaming
        }

        /** Set the handler for client failures; ignored when `null`. */
        fun failureHandler(onFailure: FailureHandlerOnFailure?) = apply {
            // A null callback leaves the current failure handler in place, so this overload cannot
            // clear it. The requestHandler(RequestHandler?) overload does clear with null.
            if (onFailure != null) this.failure = failureHandlerOf(onFailure)
        }

        /** Set the handler for requests from the given callbacks. */
        fun requestHandler(onRequest: RequestHandlerOnRequest? = null, onAbort: RequestHandlerOnAbort? = null, onFinal: RequestHandlerOnFinal? = null, onRequestOptions: RequestHandlerOnRequestOptions) = apply {
            // All four callbacks are passed together, so this replaces any request handler set
            // before, even when onRequest, onAbort and onFinal are null.
            this.request = requestHandlerOf(onRequest, onAbort, onFinal, onRequestOptions)
        }

        /** Set the handler for requests. */
        fun requestHandler(requestHandler: RequestHandler?) = apply {
            this.request = requestHandler
        }

        /** Set the handler for advanced Renbeza client configuration. */
        fun clientHandler(clientHandler: ClientHandler?) = apply {
            this.client = clientHandler
        }

        /** Set the client stickiness. By default this is [ClientStickiness.MAXIMUM]. */
        fun stickiness(stickiness: ClientStickiness?) = apply {
            this.sticky = stickiness
        }

        /** Set the resumed deadline in milliseconds; `0` by default. */
        @DelicateRenbezaApi fun resumedDeadline(resumedDeadline: Long?) = apply {
            // Null here means build uses 0.
            this.deadline = resumedDeadline
        }

        /** Set the switch back timeout in the given unit, stored in milliseconds; none by default. */
        fun switchBackTimeout(switchBackTimeout: Long?, unit: TimeUnit = TimeUnit.MILLISECONDS) = apply {
            // Converted once on set, so later reads are always milliseconds. For example, 5 with
            // SECONDS stores 5000. Finer units truncate, so 1500 MICROSECONDS stores 1.
            // TimeUnit.convert saturates at Long.MAX_VALUE instead of overflowing. Null clears the
            // timeout.
            this.timeout = switchBackTimeout?.let { TimeUnit.MILLISECONDS.convert(it, unit) }
        }

        /** Set the default POS locale; none by default. */
        @DelicateRenbezaApi fun defaultPosLocale(locale: Locale?) = apply {
            this.locale = locale
        }

        /** Create the integrator based on the values given to this builder, with the [target] if given and different. */
        fun buildIntegrator(): Integrator {
            // Throws IllegalStateException with "integrator required" when no integrator was set
            // or copied in.
            val inte = checkNotNull(integ) { "integrator required" }
            val target = targ
            // A new Integrator is built only when an override target exists and differs. Otherwise
            // the same instance is returned, so equal targets never cause a copy.
            if (target != null && target != inte.target) {
                return Integrator(inte.id, inte.merchant, inte.secret, inte.environment, target, inte.targetApps)
            }
            return inte
        }

        /** Create a new client options instance based on the values of this builder. */
        fun build(): ClientOptions {
            // Arguments are evaluated in order, so a missing application fails with "application
            // required" before a missing integrator is reported. Both throw IllegalStateException.
            // Unlike copy, a null resumed stays null here, and a null deadline becomes 0.
            return ClientOptions(
                checkNotNull(app) { "application required" },
                buildIntegrator(),
                activity,
                hndlr,
                log,
                failure,
                request,
                client,
                sticky ?: ClientStickiness.MAXIMUM,
                compat?.coerceAtLeast(ClientCompatibility.PARTIAL) ?: ClientCompatibility.FULL,
                resume,
                deadline ?: 0L,
                timeout,
                stat,
                naming ?: true,
                locale,
                support ?: ClientCompatibility.PARTIAL,
            )
        }

        /** Create a new client instance directly from the options of this builder. */
        fun newClient(): Client = Renbeza.newClient(build())

        /** Return the current client, or a new one created from the options of this builder. */
        fun clientOrNew(): Client = Renbeza.clientOrNew { build() }

        /** Return the string representation of the integrator of this builder. */
        override fun toString(): String {
            // Prints "null" when no integrator has been set, rather than throwing.
            return integ.toString()
        }

    }

}
