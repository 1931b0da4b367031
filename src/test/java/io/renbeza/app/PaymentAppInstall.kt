package io.renbeza.app

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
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
