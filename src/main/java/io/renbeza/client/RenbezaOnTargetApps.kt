/*
 * Hook passed to Renbeza.clientForTarget; given a set of target apps, it answers through the
 * provided callback.
 */
package io.renbeza.client

import android.content.Context
import androidx.annotation.AnyThread
import io.renbeza.client.meta.HandledThread

interface RenbezaOnTargetApps : CallbackMethod {

    @HandledThread
    fun onTargets(context: Context, targetApps: Set<RenbezaTargetApp>, @AnyThread callback: RenbezaOnTargetsCallback)

}
