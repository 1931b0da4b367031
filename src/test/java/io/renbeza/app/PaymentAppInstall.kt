package io.renbeza.app

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.Privileges
import io.renbeza.client.domain.Integrator
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.RENBEZA_PACKAGE
import java.time.Duration
import io.renbeza.client.RENBEZA_SERVICE_ACTION
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part: installs the stand-in payment app as package io.renbeza with its service for
 * RENBEZA_SERVICE_ACTION, and binds that service's binder, as Android would.
 */
fun installPaymentApp(): PaymentAppService {
    val application = RuntimeEnvironment.getApplication()
    val component = ComponentName(RENBEZA_PACKAGE, PaymentAppService::class.java.name)
    val service = Robolectric.buildService(PaymentAppService::class.java).create().get()
    val packages = shadowOf(application.packageManager)
    packages.installPackage(PackageInfo().apply { packageName = RENBEZA_PACKAGE })
    packages.addServiceIfNotPresent(component)
    packages.addIntentFilterForService(component, IntentFilter(RENBEZA_SERVICE_ACTION))
    shadowOf(application).setComponentNameAndServiceForBindService(component, service.onBind(null))
    return service
}

/** Runs the main looper, where the app answers, until [done] or 3 s passed. */
fun until(done: () -> Boolean) = repeat(300) { if (!done()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)).also { Thread.sleep(10) } }

/** Runs [call] until its callback answered, and returns its answer. */
fun <T> answer(call: (CallerCallback<T>) -> Unit): Pair<T?, Failure?> {
    var answer: Pair<T?, Failure?>? = null
    call { result, failure -> answer = result to failure }
    until { answer != null }
    return answer!!
}

/** The stand-in installed with an account of all privileges and one store, logged in and configured with the first. */
fun installConfiguredPaymentApp(): PaymentAppService = installPaymentApp().apply {
    account = PaymentAppService.Account("anna", "s3cret", Privileges.values().toSet(), listOf(PaymentAppService.store(7, "Harbour", "S-7")))
    loggedIn = true
    store = account!!.stores.single()
}

/** A client as a POS app creates it, with [options] of its own, connected to the installed app. */
fun connectedClient(options: ClientOptions.Builder.() -> Unit = {}): Client = ClientOptions.Builder().context(RuntimeEnvironment.getApplication())
    .integrator(Integrator("pos-1", "merchant-1", "5ec7e7".toCharArray())).apply(options).newClient()
    .also { client -> answer<Capabilities?> { client.clientManager.connect("test", it) } }

/** A logger a sample logs its callbacks to, each message with its arguments handed to [onLog]. */
fun logger(onLog: (String, Array<out Any?>) -> Unit): Logger = object : Logger {
    override fun withTag(tag: String) = this
    override fun log(message: String, vararg args: Any?) = apply { onLog(message, args) }
    override fun err(throwable: Throwable?, message: String, vararg args: Any?) = this
}
