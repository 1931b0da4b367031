package start

import android.os.Looper
import eu.rennelia.instore.app.LocalCommService
import io.renbeza.app.installPaymentApp
import io.renbeza.client.ClientOptions
import io.renbeza.client.Privileges
import io.renbeza.client.domain.Integrator
import io.renbeza.app.PaymentAppService
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: the host's part and no more. Android starts the app's LocalCommService (its
 * managed peer is in the Mono host, so the start ends there), the stand-in payment app is
 * installed, and an SDK client connects to it and prints the capabilities it got.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val service = Robolectric.buildService(LocalCommService::class.java)
        println("LocalCommService started: ${runCatching { service.create() }.exceptionOrNull() ?: "created"}")

        val app = installPaymentApp()
        app.account = PaymentAppService.Account("anna", "s3cret", Privileges.values().toSet(), listOf(PaymentAppService.store(7, "Harbour", "S-7")))
        val client = ClientOptions.Builder()
            .context(RuntimeEnvironment.getApplication())
            .integrator(Integrator("pos-1", "merchant-1", "5ec7e7".toCharArray()))
            .newClient()
        client.clientManager.connect("start") { capabilities, failure ->
            println("Capabilities: ${capabilities ?: failure}")
            println("Store: ${capabilities?.store}; privileges: ${capabilities?.privileges}; actions: ${capabilities?.supportedActions}")
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        client.clientManager.dispose()
    }
}
