/*
 * Handles request events for the activity-to-resume sample. onRequest logs each incoming request
 * and finishes the held activity when the request must stay in the background. onFinal logs the
 * resume state, the deadline and, when the request has an id, the processed transaction tied to
 * it.
 */
package io.renbeza.client.samples

import android.app.Activity
import io.renbeza.client.Manager
import io.renbeza.client.Processed
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import java.lang.ref.WeakReference

class ActivityToResumeSampleRequestHandler(
    private val activityRef: WeakReference<Activity>,
    private val resumedDeadline: Long?
) : RequestHandler {

    /**
     * Function invoked by requests as they come in.
     */
    override fun onRequest(request: Request) {
        request.log(
            "Request obtained: %s = %s -> %s",
            request.requestCode ?: "no code",
            request,
            request.manager
        )

        // Terminate activity that must remain in the background
        if (request.mustRemainInBackground) {
            val activity = activityRef.get()
            // The reference is cleared right after it is read, so a later request finds null and
            // never finishes the activity a second time.
            activityRef.clear()
            // The weak reference may already be empty if the activity was collected, and finishing
            // is skipped then.
            if (activity != null) {
                request.log(
                    "App-switch imminent, forcefully finishing activity: %s",
                    activity
                )
                activity.finish()
            }
        }
    }

    /**
     * Function invoked as requests reach their final state.
     */
    override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request?, produced: Any?) {
        // Tie into `processed()` to obtain a transaction entity whose IDs are tied to the request
        val processed: Processed? = request?.id?.let { manager.client.transactionManager.processed(it) }

        // The conditional spacing yields either "App is resumed" or "App is not resumed" in the
        // message.
        manager.log(
            "App is%sresumed on final request (deadline: %s): %s = %s -> %s: %s -> %s",
            if (manager.client.clientManager.resumed) " " else " not ",
            resumedDeadline,
            requestCode ?: "no code",
            request,
            processed,
            manager.client.clientManager.resumedActivity,
            manager
        )

        // This is copied to a local so the null check below lets it be used as non-null. The log
        // runs only when both processed and its transactionRequestId exist.
        val transactionRequestId = processed?.transactionRequestId
        if (processed != null && transactionRequestId != null) manager.log(
            "Transaction targeted by request: (%s, %s) -> (%s, %s, %s)",
            requestCode ?: "no code",
            request?.id,
            transactionRequestId,
            processed.failure ?: "no failure",
            processed.state
        )
    }

}
