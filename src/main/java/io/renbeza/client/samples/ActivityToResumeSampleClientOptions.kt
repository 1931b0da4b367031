package io.renbeza.client.samples

import android.app.Activity
import android.content.Context
import android.util.Log
import io.renbeza.client.ClientOptions
import io.renbeza.client.LogOptions
import io.renbeza.client.domain.Integrator
import java.lang.ref.WeakReference

/**
 * The component is read once, at construction, and is null if the activity is already gone. The
 * handler gets the raw nullable deadline, so its log shows null where these options use 0.
 */
class ActivityToResumeSampleClientOptions(
    activityRef: WeakReference<Activity>,
    resumedDeadline: Long?,
    integrator: Integrator,
    context: Context
) : ClientOptions(
    context = context,
    integrator = integrator
) {

    /**
     * Component to signal must be resumed for a request, or null if no such component must be resumed.
     */
    override val activityToResume = activityRef.get()?.componentName

    /**
     * Deadline for the app to be resumed, or 0 if none is given.
     */
    override val resumedDeadline = resumedDeadline ?: 0L

    /**
     * Options for logging.
     */
    override val logOptions = LogOptions(Log.DEBUG)

    /**
     * Handler for requests made with these options.
     */
    override val requestHandler = ActivityToResumeSampleRequestHandler(activityRef, resumedDeadline)
}
