package io.renbeza.client

import android.os.Looper
import io.renbeza.app.PaymentAppService
import io.renbeza.app.answer
import io.renbeza.app.installPaymentApp
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.Integrator
import io.renbeza.client.meta.actions.ConfigRequestManager
import io.renbeza.client.meta.bundle.CapabilitiesBundleCodec
import io.renbeza.client.meta.dispatch.ClientFailure
import io.renbeza.client.meta.dispatch.ClientManagerImpl
import io.renbeza.client.meta.request.TransactionRequestManager
import java.time.Duration
import java.util.Currency
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClientTest {

    private val application = RuntimeEnvironment.getApplication()

    private fun options() = ClientOptions.Builder().context(application).integrator(Integrator("pos-1", "merchant-1", "5ec7e7".toCharArray()))

    @After
    fun dispose() {
        Renbeza.disposeClient()
    }

    /** A client created as a caller does is the current one and holds its three managers, each bound to it. */
    @Test
    fun newClientHasItsManagers() {
        val client = options().newClient()

        assertSame(client, Renbeza.client())
        assertSame(client, options().clientOrNew())
        assertTrue(client.clientManager is ClientManagerImpl)
        assertTrue(client.configManager is ConfigRequestManager)
        assertTrue(client.transactionManager is TransactionRequestManager)
        assertSame(client, client.configManager.client)
        assertSame(client, client.transactionManager.client)
    }

    /** Discovery finds the installed payment app, for any target or by its package, and none for another label or when none is installed. */
    @Test
    fun targetsAreTheInstalledApps() {
        val options = object : RenbezaOnTargetApps {
            var seen: Set<RenbezaTargetApp>? = null
            override fun onTargets(context: android.content.Context, targetApps: Set<RenbezaTargetApp>, callback: RenbezaOnTargetsCallback) {
                seen = targetApps
                callback(options().build())
            }
        }
        Renbeza.clientForTarget(application, options) { _, _ -> }
        assertEquals(emptySet<RenbezaTargetApp>(), options.seen)

        installPaymentApp()
        Renbeza.clientForTarget(application, RenbezaTargetApp(RENBEZA_PACKAGE), options) { _, _ -> }
        assertEquals(listOf(RENBEZA_PACKAGE), options.seen!!.map { it.packageName })
        Renbeza.clientForTarget(application, "acme", options) { _, _ -> }
        assertEquals(emptySet<RenbezaTargetApp>(), options.seen)
        val (targets, _) = answer<Set<RenbezaTargetApp>?> { Renbeza.client().clientManager.targets(it) }
        assertEquals(listOf(RENBEZA_PACKAGE), targets!!.map { it.packageName })
    }

    /** Connecting gives the capabilities the payment app reports, for the app it chose; without the app, connect fails. */
    @Test
    fun connectGivesTheAppsCapabilities() {
        val (none, failure) = answer<Capabilities?> { options().newClient().clientManager.connect("test", it) }
        assertNull(none)
        assertEquals(480, (failure as ClientFailure).code)

        val app = installPaymentApp()
        app.account = PaymentAppService.Account("anna", "s3cret", Privileges.values().toSet(), listOf(PaymentAppService.store(7, "Harbour", "S-7")))
        app.loggedIn = true
        app.store = app.account!!.stores.single()
        val client = options().newClient()
        val (capabilities, _) = answer<Capabilities?> { client.clientManager.connect("test", it) }

        assertEquals(RENBEZA_PACKAGE, capabilities!!.targetApp.packageName)
        assertEquals("Renbeza", capabilities.descriptor.appName)
        assertEquals("Harbour", capabilities.store!!.name)
        assertEquals(setOf("DKK"), capabilities.supportedCurrencies.map { it.currencyCode }.toSet())
        assertTrue(Privileges.PURCHASE in capabilities)
        assertTrue(client.clientManager.connected)
    }

    /** Readiness follows the app: not logged in, then logged in and configured. */
    @Test
    fun readinessFollowsTheApp() {
        val app = installPaymentApp()
        val client = options().newClient()
        val (before, _) = answer<Readiness> { client.readiness(it) }
        assertFalse(before!!.authenticated)
        assertFalse(before.configured)

        app.account = PaymentAppService.Account("anna", "s3cret", Privileges.values().toSet(), listOf(PaymentAppService.store(7, "Harbour", "S-7")))
        app.loggedIn = true
        app.store = app.account!!.stores.single()
        val (ready, _) = answer<Boolean> { client.ready(it) }
        assertEquals(true, ready)
    }

    /** Disposing hands back the pending requests and closes the link. */
    @Test
    fun disposeClosesTheLink() {
        installPaymentApp()
        val client = options().newClient()
        answer<Capabilities?> { client.clientManager.connect("test", it) }
        assertTrue(client.clientManager.connected)

        assertEquals(emptyList<Request>(), client.clientManager.dispose())
        assertFalse(client.clientManager.connected)
        assertNull(Renbeza.clientOrNull())
    }

    /** A targets callback that throws is answered once, not again with a failure. */
    @Test
    fun targetsAnswerOnce() {
        installPaymentApp()
        val client = options().newClient()
        val answers = mutableListOf<Failure?>()
        client.clientManager.targets { _, failure ->
            answers += failure
            throw IllegalStateException("caller")
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Failure?>(null), answers)
    }

    /** Capabilities from a newer app leave out the actions this client does not know and keep the rest. */
    @Test
    fun unknownActionsAreLeftOut() {
        val app = installPaymentApp()
        val bundle = CapabilitiesBundleCodec.toBundle(app.capabilities())
        bundle.putStringArray("actions", bundle.getStringArray("actions")!! + "io.renbeza.client.NewerAction")
        bundle.putStringArray("compatibility", bundle.getStringArray("compatibility")!! + "FULL")
        val capabilities = CapabilitiesBundleCodec.fromBundle(bundle, RenbezaTargetApp(RENBEZA_PACKAGE))
        assertEquals(app.capabilities().compatibilityMap, capabilities.compatibilityMap)
    }

    /** A target app's package is its normalised name and variant, and an integrator built for one app takes that app's target. */
    @Test
    fun targetAppsAreNormalised() {
        val app = RenbezaTargetApp("IO.Renbeza", RenbezaTarget.SANDBOX, "Sandbox")
        assertEquals("io.renbeza.sandbox", app.packageName)
        assertEquals(RenbezaTargetApp("io.renbeza", RenbezaTarget.SANDBOX, "sandbox"), app)
        val built = Integrator.Builder().id("pos-1").secret("5ec7e7".toCharArray()).targetApp(app).build()
        assertEquals(RenbezaTarget.SANDBOX, built.target)
    }

    /** Countries follow ISO 3166: Bermuda is British, each Congo has its own codes, Japan speaks "ja", and a currency finds its countries. */
    @Test
    fun countriesFollowIso() {
        assertEquals(Country.UnitedKingdom, Country.Bermuda.country)
        assertEquals(Country.Congo, Country.of("CG"))
        assertEquals(Country.DemocraticRepublicOfCongo, Country.of(180))
        assertTrue(Country.Japan in Country.countriesWithLanguage("ja"))
        assertEquals(listOf(Country.Denmark, Country.FaroeIslands, Country.Greenland), Country.countriesWithCurrency(Currency.getInstance("DKK")))
    }
}
