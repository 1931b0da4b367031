package start

import eu.rennelia.instore.app.LocalCommService
import io.renbeza.app.PaymentAppService
import io.renbeza.app.answer
import io.renbeza.app.installPaymentApp
import io.renbeza.app.until
import io.renbeza.client.Capabilities
import io.renbeza.client.ClientOptions
import io.renbeza.client.Privileges
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.UsernamePassword
import io.renbeza.client.samples.ProcessConfigSamples
import io.renbeza.client.samples.ProcessTransactionSamples
import io.renbeza.client.transaction.Tipping
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start: the host's part and no more. Android starts the app's LocalCommService (its
 * managed peer is in the Mono host, so the start ends there), the stand-in payment app is
 * installed with an account, and an SDK client connects to it and prints the capabilities it got;
 * then the login, configure and payment samples run against it and the payment is printed.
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
        val (capabilities, failure) = answer<Capabilities?> { client.clientManager.connect("start", it) }
        println("Capabilities: ${capabilities ?: failure}")
        println("Store: ${capabilities?.store}; privileges: ${capabilities?.privileges}; actions: ${capabilities?.supportedActions?.keys?.map { it.simpleName }}")

        ProcessConfigSamples.loginRenbezaSample(client, UsernamePassword.of("anna".toCharArray(), "s3cret".toCharArray()))
        until { client.clientManager.authenticated == true }
        ProcessConfigSamples.configureRenbezaByAcquirerStoreIdSample(client, "S-7")
        until { client.clientManager.configured == true }
        println("Logged in and configured: ${client.clientManager.capabilities?.readiness}")
        ProcessTransactionSamples.paymentTransactionWithTippingSample(client, Amount(2500, "DKK"), Tipping.of())
        until { app.transactions.isNotEmpty() }
        println("Payment: ${app.transactions.singleOrNull()} with tip ${app.transactions.singleOrNull()?.tip?.amount?.minor}")
        client.clientManager.dispose()
    }
}
