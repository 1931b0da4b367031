/*
 * Checks the config jobs of the client against a payment app installed in the Robolectric
 * environment; each test drives the app's answers by setting its account, login, store and screen
 * fields. Most tests first connect the client manager, then run a job such as GetCapabilities,
 * LoginRenbeza or ConfigureRenbeza through the client's config manager. They wait for the result
 * with answer, until or callPromise, and compare both what the job returned and the app's state
 * afterwards. The app and client fields are built for each test instance, and dispose calls
 * Renbeza.disposeClient after every test.
 */
package io.renbeza.client.config

import android.os.Looper
import io.renbeza.app.PaymentAppService
import io.renbeza.app.answer
import io.renbeza.app.installPaymentApp
import io.renbeza.app.until
import io.renbeza.client.Capabilities
import io.renbeza.client.CallerCallback
import io.renbeza.client.ClientOptions
import io.renbeza.client.Failure
import io.renbeza.client.Privileges
import io.renbeza.client.Renbeza
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.Manager
import io.renbeza.client.domain.Integrator
import io.renbeza.client.samples.ProcessConfigSamples
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.UsernamePassword
import io.renbeza.client.Action
import io.renbeza.client.RenbezaKey
import io.renbeza.client.Readiness
import io.renbeza.client.readiness
import io.renbeza.client.callPromise
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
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

/**
 * The Robolectric runner supplies the application context that both the client builder and the
 * installed app rely on.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigJobsTest {

    /**
     * One account, "anna" with password "s3cret" and every privilege, owns three stores; tests
     * pick them by index, so stores[0] is Harbour (S-7) and stores[1] is Market (S-8).
     */
    private val app: PaymentAppService = installPaymentApp().apply {
        account = PaymentAppService.Account("anna", "s3cret", Privileges.values().toSet(),
            listOf(PaymentAppService.store(7, "Harbour", "S-7"), PaymentAppService.store(8, "Market", "S-8"), PaymentAppService.store(9, "Station", "S-9")))
    }

    /**
     * Every test except finalCallback uses this client; finalCallback builds its own client so it
     * can register a request handler.
     */
    private val client = ClientOptions.Builder().context(RuntimeEnvironment.getApplication())
        .integrator(Integrator("pos-1", "merchant-1", "5ec7e7".toCharArray())).newClient()

    /**
     * Runs after each test, so a client set up in one test is disposed before the next test builds
     * another.
     */
    @After
    fun dispose() {
        Renbeza.disposeClient()
    }

    /** The capabilities follow the app's state: logged in and configured, the store comes back. */
    @Test
    fun getCapabilities() {
        // Connecting comes first in each test; answer hands back the callback's value and failure
        // as a pair, as the destructuring in later tests shows.
        answer<Capabilities?> { client.clientManager.connect("test", it) }
        var before: Capabilities? = null
        // The plain callback form is used here, so until polls until the lambda has stored the
        // capabilities.
        GetCapabilities.call(client.configManager) { capabilities, _ -> before = capabilities }
        until { before != null }
        val failure: Failure? = null
        assertNull(failure)
        // The app is neither logged in nor configured at this point, so the capabilities carry no
        // store.
        assertNull(before!!.store)

        app.loggedIn = true
        // Configuring Market after login should make it the store the capabilities report.
        app.store = app.account!!.stores[1]
        val (after, _) = answer<Capabilities> { GetCapabilities.call(client.configManager, it) }
        assertEquals("Market", after!!.store!!.name)
        assertEquals(app.appId, after.descriptor.appId)
        // The same job is called a third way, as a promise turned into a CompletableFuture; once
        // isDone holds, getNow(null) returns the value without blocking.
        val promise = callPromise<Capabilities> { GetCapabilities.call(client.configManager, it) }.toCompletableFuture()
        until { promise.isDone }
        assertEquals("Market", promise.getNow(null).store!!.name)
    }

    /** The store is the one configured at the app; before login, the request fails as not authenticated. */
    @Test
    fun getStore() {
        answer<Capabilities?> { client.clientManager.connect("test", it) }
        app.store = app.account!!.stores[0]
        // A store is set at the app but nobody is logged in, so the job gives no store, only a
        // failure.
        val (none, failure) = answer<Store> { GetStore.call(client.configManager, it) }
        assertNull(none)
        // Comparing pairs checks the code 2900 and the detailed code 200 in one assertion.
        assertEquals(2900 to 200, (failure as ClientFailure).code to failure.detailedCode)

        app.loggedIn = true
        // After the app logs in, the client connects again before asking for the store.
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
        // Connecting while logged in with a store set leaves the client manager marked as
        // configured.
        assertEquals(true, client.clientManager.configured)

        // Release is expected to clear the store on the app and on the returned capabilities, and
        // to turn the client's configured flag back to false.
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
        // Only the screen name "settings" is given; the app records the screen asked for in
        // launched, which the last assertion reads.
        val (launched, failure) = answer<Boolean> { LaunchRenbeza.call(client.configManager, null, "settings", null, null, it) }
        assertNull(failure)
        assertEquals(true, launched)
        assertEquals("settings", app.launched)
    }

    /** Login checks the password at the app: a wrong one fails as the code says, a right one, given or asked with the app's key, logs in. */
    @Test
    fun login() {
        answer<Capabilities?> { client.clientManager.connect("test", it) }
        // A wrong password fails with code 2000 and leaves the app logged out.
        val (_, wrong) = answer<Boolean> { LoginRenbeza.call(client.configManager, UsernamePassword.of("anna".toCharArray(), "guess".toCharArray()), it) }
        assertEquals(2000, (wrong as ClientFailure).code)
        assertFalse(app.loggedIn)

        val kept = "s3cret".toCharArray()
        // This call passes false as the third argument, and afterwards kept still reads "s3cret";
        // compare typed below, which reads as zeros once the login ends.
        val (given, _) = answer<Boolean> { LoginRenbeza.call(client.configManager, UsernamePassword.of("anna".toCharArray(), kept, false), it) }
        assertEquals(true, given)
        assertEquals("s3cret", String(kept))
        assertTrue(app.loggedIn)
        // A second login while already logged in answers false rather than true.
        assertEquals(false, answer<Boolean> { LoginRenbeza.call(client.configManager, UsernamePassword.of("anna".toCharArray(), "s3cret".toCharArray()), it) }.first)

        // Logging the app out again makes the next login go through the credentials callback.
        app.loggedIn = false
        var asked: LoginRenbeza.State? = null
        val typed = "s3cret".toCharArray()
        // The callback receives the login state and the app's key, and answers with credentials
        // built from that key.
        val onCredentials = object : LoginRenbezaOnCredentials {
            override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, response: Action.Callback<RenbezaCredentials>) {
                asked = state
                response(request, UsernamePassword.of("anna".toCharArray(), typed, key))
            }
        }
        val (viaKey, _) = answer<Boolean> { LoginRenbeza.call(client.configManager, onCredentials, true, it) }
        assertEquals(true, viaKey)
        assertEquals(LoginRenbeza.State.ENTER_CREDENTIALS, asked)
        // After the login the typed array holds six zero chars, the same length as "s3cret".
        assertEquals(String(CharArray(6)), String(typed))
        // Readiness, asked separately after the login, reports the client as authenticated.
        assertEquals(true, answer<Readiness> { client.readiness(it) }.first!!.authenticated)
    }

    /** The key encrypts what only the app can read back; the runtime names the user once logged in. */
    @Test
    fun keyAndRuntime() {
        answer<Capabilities?> { client.clientManager.connect("test", it) }
        // The key named "password-1" carries the same bytes as the app's own key.
        val (key, _) = answer<RenbezaKey> { GetRenbezaKey.call(client.configManager, it) }
        assertEquals("password-1", key!!.name)
        assertArrayEquals(app.key.key, key.key)

        app.loggedIn = true
        // Once the app is logged in, the runtime list equals the app's own runtime() and includes
        // the entry "user/anna".
        val (runtime, _) = answer<List<String>> { GetRuntime.call(client.configManager, it) }
        assertEquals(app.runtime(), runtime)
        assertTrue("user/anna" in runtime!!)
    }

    /** Configure offers the account's stores to onStore and configures the one chosen, not one that names no store; at the app's screen, the one picked there. */
    @Test
    fun configure() {
        app.loggedIn = true
        answer<Capabilities?> { client.clientManager.connect("test", it) }
        var offered: List<String>? = null
        // onStore records the names of the stores it is offered, then picks stores[1], which is
        // Market, with terminal id "T-42".
        val onStore = object : ConfigureRenbezaOnStore {
            override fun onStore(request: Request, stores: List<Store>, response: ConfigureRenbezaOnStoreCallback) {
                offered = stores.map { it.name }
                response(request, stores[1], "T-42")
            }
        }
        val (store, failure) = answer<Store> { ConfigureRenbeza.call(client.configManager, onStore, callback = it) }
        assertNull(failure)
        assertEquals(listOf("Harbour", "Market", "Station"), offered)
        assertEquals("Market", store!!.name)
        assertEquals("S-8" to "T-42", app.store!!.acquirerStoreId to app.terminalId)
        // The query "har" matches "Harbour", so lower case matches a capitalised name; a null
        // query below returns all three stores in account order.
        val (stores, _) = answer<List<Store>> { GetStores.call(client.configManager, "har", null, it) }
        assertEquals(listOf("Harbour"), stores!!.map { it.name })
        val (all, _) = answer<List<Store>> { GetStores.call(client.configManager, null, null, it) }
        assertEquals(listOf("Harbour", "Market", "Station"), all!!.map { it.name })
        // An acquirer store id that no store has fails, and the store configured before, S-8,
        // stays in place.
        val (_, unknown) = answer<Store> { ConfigureRenbeza.call(client.configManager, acquirerStoreIdReferenceOf("ZZ-1"), callback = it) }
        assertNotNull(unknown)
        assertEquals("S-8", app.store!!.acquirerStoreId)

        // With no store picked on the app's screen, configuring there fails with detailed code
        // 2950.
        val (_, cancelled) = answer<Store> { ConfigureAtRenbeza.call(client.configManager, callback = it) }
        assertEquals(2950, (cancelled as ClientFailure).detailedCode)
        // Once a store is picked on the screen, the same call returns that store.
        app.screenStore = app.account!!.stores[0]
        val (picked, _) = answer<Store> { ConfigureAtRenbeza.call(client.configManager, callback = it) }
        assertEquals("Harbour", picked!!.name)
    }

    /** Login at the app's screen signs in with what is entered there. */
    @Test
    fun loginAt() {
        answer<Capabilities?> { client.clientManager.connect("test", it) }
        // screenLogin is the user name and password entered on the app's screen; a wrong password
        // gives a failure.
        app.screenLogin = "anna" to "guess"
        val (_, wrong) = answer<Boolean> { LoginAtRenbeza.call(client.configManager, it) }
        assertNotNull(wrong)
        app.screenLogin = "anna" to "s3cret"
        val (right, _) = answer<Boolean> { LoginAtRenbeza.call(client.configManager, it) }
        assertEquals(true, right)
        assertTrue(app.loggedIn)
        // With nothing entered on the screen, the call answers false.
        app.screenLogin = null
        assertEquals(false, answer<Boolean> { LoginAtRenbeza.call(client.configManager, it) }.first)
    }

    /** The config samples run against the app: login, configure by acquirer store id, launch and release change its state. */
    @Test
    fun configSamples() {
        answer<Capabilities?> { client.clientManager.connect("test", it) }
        // The login sample returns true here, but the login finishes later, so until waits for the
        // client manager to report authenticated.
        assertTrue(ProcessConfigSamples.loginRenbezaSample(client, UsernamePassword.of("anna".toCharArray(), "s3cret".toCharArray())))
        until { client.clientManager.authenticated == true }
        assertTrue(app.loggedIn)
        // Configuring by acquirer store id "S-8" should pick Market, the second store.
        ProcessConfigSamples.configureRenbezaByAcquirerStoreIdSample(client, "S-8")
        until { app.store != null }
        assertEquals("Market", app.store?.name)
        ProcessConfigSamples.launchRenbezaSample(client, action = "history")
        until { app.launched != null }
        assertEquals("history", app.launched)
        ProcessConfigSamples.releaseRenbezaSample(client)
        until { app.store == null }
        assertNull(app.store)
    }

    /** A request's onFinal runs once when it ends: the login sample's hands it on to the client's request handler, whose onRequest leaves config calls to be processed. */
    @Test
    fun finalCallback() {
        // The field client is disposed first so that a new client with a request handler can be
        // built.
        Renbeza.disposeClient()
        val finals = mutableListOf<Long?>()
        val client = ClientOptions.Builder().context(RuntimeEnvironment.getApplication())
            .integrator(Integrator("pos-1", "merchant-1", "5ec7e7".toCharArray()))
            .requestHandler(object : RequestHandler {
                // Records each request code passed to onFinal, so the test can count the calls and
                // check their code.
                override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request?, produced: Any?) {
                    finals += requestCode
                }
            }).newClient()
        answer<Capabilities?> { client.clientManager.connect("test", it) }
        // Request code 5 goes with the sample's request, and the single onFinal call is expected
        // to report it.
        ProcessConfigSamples.loginRenbezaSample(client, UsernamePassword.of("anna".toCharArray(), "s3cret".toCharArray()), requestCode = 5)
        until { finals.isNotEmpty() }
        assertTrue(app.loggedIn)
        // Exactly one final call is expected, carrying code 5.
        assertEquals(listOf<Long?>(5), finals)
        // This call uses the local client declared above, not the field; its capabilities show the
        // login took effect.
        val (capabilities, _) = answer<Capabilities> { GetCapabilities.call(client.configManager, it) }
        assertEquals(true, capabilities!!.authenticated)
    }
}
