package io.renbeza.client.meta.keys

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName

/** Brings an activity of the app back to the front once a request is done. */
class ActivityPolicy(private val application: Application) {

    /** Moves the task of the app that holds [activity] to the front; false when no task holds it. */
    fun bringToFront(activity: ComponentName): Boolean {
        val tasks = application.getSystemService(ActivityManager::class.java)?.appTasks ?: return false
        val task = tasks.firstOrNull { it.taskInfo.let { info -> info.topActivity == activity || info.baseActivity == activity } } ?: return false
        task.moveToFront()
        return true
    }

}
