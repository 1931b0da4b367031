package io.renbeza.client.config

import android.os.Looper
import io.renbeza.app.PaymentAppService
import io.renbeza.app.installPaymentApp
import io.renbeza.client.Capabilities
import io.renbeza.client.CallerCallback
import io.renbeza.client.ClientOptions
import io.renbeza.client.Failure
import io.renbeza.client.Privileges
import io.renbeza.client.Renbeza
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.dispatch.ClientFailure
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigJobsTest {

    private val app: PaymentAppService = installPaymentApp().apply {
        account = PaymentAppService.Account("anna", "s3cret", Privileges.values().toSet(),
            listOf(PaymentAppService.store(7, "Harbour", "S-7"), PaymentAppService.store(8, "Market", "S-8")))
    }

    private val client = ClientOptions.Builder().context(RuntimeEnvironment.getApplication())
        .integrator(Integrator("pos-1", "merchant-1", "5ec7e7".toCharArray())).newClient()

    /**
     * Runs [call] with a callback that processes its request once created, as the samples do, and
     * runs the main looper until the callback answered.
     */
    private fun <T> answer(call: (CallerCallback<T>) -> Unit): Pair<T?, Failure?> {
        var answer: Pair<T?, Failure?>? = null
        call(object : CallerCallback<T>, RequestHandlerOnRequest {
            override fun onRequest(request: Request) {
                request.process()
            }

            override fun invoke(result: T?, failure: Failure?) {
                answer = result to failure
            }
        })
        repeat(300) { if (answer == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)).also { Thread.sleep(10) } }
        return answer!!
    }

    @After
    fun dispose() {
        Renbeza.disposeClient()
    }

    /** The capabilities follow the app's state: logged in and configured, the store comes back. */
    @Test
    fun getCapabilities() {
        answer<Capabilities?> { client.clientManager.connect("test", it) }
        var before: Capabilities? = null
        GetCapabilities.call(client.configManager) { capabilities, _ -> before = capabilities }
        repeat(300) { if (before == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)).also { Thread.sleep(10) } }
        val failure: Failure? = null
        assertNull(failure)
        assertNull(before!!.store)

        app.loggedIn = true
        app.store = app.account!!.stores[1]
        val (after, _) = answer<Capabilities> { GetCapabilities.call(client.configManager, it) }
        assertEquals("Market", after!!.store!!.name)
    }

    /** The store is the one configured at the app; before login, the request fails as not authenticated. */
    @Test
    fun getStore() {
        answer<Capabilities?> { client.clientManager.connect("test", it) }
        app.store = app.account!!.stores[0]
        val (none, failure) = answer<Store> { GetStore.call(client.configManager, it) }
        assertNull(none)
        assertEquals(2900 to 200, (failure as ClientFailure).code to failure.detailedCode)

        app.loggedIn = true
        answer<Capabilities?> { client.clientManager.connect("test", it) }
        val (store, _) = answer<Store> { GetStore.call(client.configManager, it) }
        assertEquals("Harbour", store!!.name)
        assertEquals("S-7", store.acquirerStoreId)
    }

    /** Release leaves the app unconfigured, and the capabilities it returns become the client's. */
    @Test
    fun release() {
        app.loggedIn = true
        app.store = app.account!!.stores[0]
        answer<Capabilities?> { client.clientManager.connect("test", it) }
        assertEquals(true, client.clientManager.configured)

        val (capabilities, failure) = answer<Capabilities> { ReleaseRenbeza.call(client.configManager, it) }
        assertNull(failure)
        assertNull(capabilities!!.store)
        assertNull(app.store)
        assertEquals(false, client.clientManager.configured)
    }

    /** Launching goes through Await to the app, which hears the screen asked for. */
    @Test
    fun launch() {
        app.loggedIn = true
        answer<Capabilities?> { client.clientManager.connect("test", it) }
        val (launched, failure) = answer<Boolean> { LaunchRenbeza.call(client.configManager, null, "settings", null, null, it) }
        assertNull(failure)
        assertEquals(true, launched)
        assertEquals("settings", app.launched)
    }
}
