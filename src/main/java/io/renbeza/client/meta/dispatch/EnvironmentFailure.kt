package io.renbeza.client.meta.dispatch

import io.renbeza.client.domain.IntegratorEnvironment

/**
 * An error raised towards the app in its [environment]: for an app on another runtime, the
 * message names that runtime, so it reads as an error of the binding.
 */
open class EnvironmentFailure(
    val environment: String,
    val callbackId: Int?,
    message: String,
    val detailedCode: Int? = null,
    cause: Throwable? = null,
) : RuntimeException("$environment: $message", cause)

/** An [EnvironmentFailure] of an app on the Maui runtime. */
class MauiFailure(callbackId: Int?, message: String, detailedCode: Int? = null, cause: Throwable? = null) :
    EnvironmentFailure("Maui", callbackId, message, detailedCode, cause)

/** An [EnvironmentFailure] of an app on the Xamarin runtime. */
class XamarinFailure(callbackId: Int?, message: String, detailedCode: Int? = null, cause: Throwable? = null) :
    EnvironmentFailure("Xamarin", callbackId, message, detailedCode, cause)

/** The name of [environment], as described by the app, or "Android" without one. */
internal fun environmentName(environment: IntegratorEnvironment?): String = environment?.description ?: "Android"

/** The environment of the app using [client]. */
internal fun environment(client: Client2): IntegratorEnvironment = client.clientOptions.integrator.environment

/** An action that tells whether the Renbeza app keeps it in quarantine. */
interface QuarantineAction {
    val isQuarantined: Boolean
}
