/*
 * Lets an implementer handle targets keyed by string rather than a set of apps: the inherited
 * set-based method converts the set with toRenbezaTargets and forwards to the map overload.
 */
package io.renbeza.client

import android.content.Context
import androidx.annotation.AnyThread
import io.renbeza.client.meta.HandledThread

interface RenbezaOnTargets : RenbezaOnTargetApps {

    @HandledThread
    fun onTargets(context: Context, targets: Map<String, RenbezaTarget>, @AnyThread callback: RenbezaOnTargetsCallback)

    @HandledThread
    override fun onTargets(context: Context, targetApps: Set<RenbezaTargetApp>, @AnyThread callback: RenbezaOnTargetsCallback) {
        onTargets(context, targetApps.toRenbezaTargets(), callback)
    }

}
