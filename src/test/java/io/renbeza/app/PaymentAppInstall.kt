package io.renbeza.app

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import io.renbeza.client.RENBEZA_PACKAGE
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
