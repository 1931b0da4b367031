package io.renbeza.client

import android.content.Context
import androidx.annotation.AnyThread
import io.renbeza.client.meta.DelicateRenbezaApi
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.dispatch.ClientRegistry
import java.util.concurrent.Callable

/** Façade for the Renbeza SDK. */
object Renbeza {

    /** Get the existing `Client` or null. */
    @JvmStatic
    @AnyThread
    fun clientOrNull(): Client? =
        ClientRegistry.findClient()

    /** Get the existing `Client`. */
    @JvmStatic
    @AnyThread
    fun client(): Client =
        ClientRegistry.requireCurrentClient()

    /**
     * Get the existing `Client` or create a new one from the options returned by the provided
     * `Callable`.
     */
    @JvmStatic
    @AnyThread
    fun clientOrNew(o: Callable<ClientOptions>): Client =
        clientOrNew { o.call() }

    /**
     * Get the existing `Client` or create a new one from the options returned by the provided
     * function.
     */
    @AnyThread
    fun clientOrNew(options: () -> ClientOptions): Client =
        ClientRegistry.getOrCreate(options)

    /**
     * Same as [clientOrNull].
     */
    @Deprecated("use clientOrNull")
    @JvmStatic
    @AnyThread
    fun clientIfExists(): Client? =
        clientOrNull()


    /**
     * Get the existing `Client` or create a new one from the provided options.
     */
    @JvmStatic
    @AnyThread
    @DelicateRenbezaApi
    fun clientWithOptionsOrNew(options: ClientOptions): Client =
        ClientRegistry.getOrCreate(options)

    /**
     * Returns this façade whether or not a client exists, so calls can be chained. Nothing is
     * disposed when there is no client or its clientManager is null.
     */
    @JvmStatic
    @AnyThread
    fun disposeClient(): Renbeza = clientOrNull()?.apply { clientManager?.dispose() }.let { this }

    /**
     * Helper method that creates a `Client` from the provided configuration.
     */
    @JvmStatic
    @AnyThread
    fun newClient(options: ClientOptions): Client =
        ClientRegistry.create(options)

    /**
     * Single-app form. It wraps the app in a one-element list and uses the collection overload.
     */
    @JvmStatic
    @AnyThread
    @DelicateRenbezaApi
    fun clientForTarget(
        context: Context,
        targetApp: RenbezaTargetApp,
        @HandledThread onTargets: RenbezaOnTargetApps,
        @HandledThread callback: CallerCallback<Client>,
    ) {
        clientForTarget(context, listOf(targetApp), onTargets, callback)
    }

    @JvmStatic
    @AnyThread
    @DelicateRenbezaApi
    fun clientForTarget(
        context: Context,
        targetApps: Collection<RenbezaTargetApp>,
        @HandledThread onTargets: RenbezaOnTargetApps,
        @HandledThread callback: CallerCallback<Client>,
    ) {
        // Filters by the given target apps only, with no label.
        ClientRegistry.discover(context, targetApps, null, onTargets, callback)
    }

    /**
     * Label form. No target apps are passed, only the label.
     */
    @JvmStatic
    @AnyThread
    @DelicateRenbezaApi
    fun clientForTarget(
        context: Context,
        label: String,
        @HandledThread onTargets: RenbezaOnTargetApps,
        @HandledThread callback: CallerCallback<Client>
    ) {
        ClientRegistry.discover(context, null, label, onTargets, callback)
    }

    @JvmStatic
    @AnyThread
    @DelicateRenbezaApi
    fun clientForTarget(
        context: Context,
        @HandledThread onTargets: RenbezaOnTargetApps,
        @HandledThread callback: CallerCallback<Client>
    ) {
        // Neither target apps nor a label is passed.
        ClientRegistry.discover(context, null, null, onTargets, callback)
    }

}
