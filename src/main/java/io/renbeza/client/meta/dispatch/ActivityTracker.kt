package io.renbeza.client.meta.dispatch

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Tracks the activity of the app that is resumed, so a request can bring it back when done.
 */
class ActivityTracker(client: Client2) : Application.ActivityLifecycleCallbacks {

    private val application: Application = client.clientOptions.application

    @Volatile
    private var resumed: WeakReference<Activity>? = null

    /** The last activity resumed, kept after it paused until another resumes. */
    @Volatile
    private var last: ComponentName? = null

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    /** Whether an activity is resumed now; null when none was seen yet. */
    fun isResumed(): Boolean? = if (last == null) null else resumed?.get() != null

    fun resumedActivity(): Activity? = resumed?.get()

    /** The activity resumed now, or the last one that was. */
    fun currentActivity(): ComponentName? = resumedActivity()?.componentName ?: last

    /** Stops tracking. */
    fun release() {
        application.unregisterActivityLifecycleCallbacks(this)
        resumed = null
        watched.clear()
    }

    /** The records whose observers are told whenever an activity is resumed. */
    private val watched = CopyOnWriteArraySet<ActionRecord<*>>()

    /** Tells [record] whenever an activity is resumed, until its observer is released. */
    fun watch(record: ActionRecord<*>) {
        watched.add(record)
    }

    override fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
        last = activity.componentName
        watched.removeIf { record -> record.notify(this); !record.isObserved() }
    }

    override fun onActivityPaused(activity: Activity) {
        if (resumed?.get() === activity) resumed = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
