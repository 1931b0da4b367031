package io.renbeza.client

import io.renbeza.client.domain.Integrator
import io.renbeza.client.meta.actions.ConfigRequestManager
import io.renbeza.client.meta.dispatch.ClientManagerImpl
import io.renbeza.client.meta.request.TransactionRequestManager
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClientTest {

    @After
    fun dispose() {
        Renbeza.disposeClient()
    }

    /** A client created as a caller does is the current one and holds its three managers, each bound to it. */
    @Test
    fun newClientHasItsManagers() {
        val client = ClientOptions.Builder()
            .context(RuntimeEnvironment.getApplication())
            .integrator(Integrator("pos-1", "merchant-1", "5ec7e7".toCharArray()))
            .newClient()

        assertSame(client, Renbeza.client())
        assertTrue(client.clientManager is ClientManagerImpl)
        assertTrue(client.configManager is ConfigRequestManager)
        assertTrue(client.transactionManager is TransactionRequestManager)
        assertSame(client, client.configManager.client)
        assertSame(client, client.transactionManager.client)
    }
}
