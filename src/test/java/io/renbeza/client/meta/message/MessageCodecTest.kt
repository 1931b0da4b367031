/*
 * Checks that a request envelope carrying a result bundle and a failure bundle survives a trip
 * through the Android message layer. The codec builds the request, turns it into a Message, the
 * Message is written to a Parcel and read back, and the codec decodes it again. The failure goes
 * out through FailureBundleCodec.toBundle and is rebuilt with fromBundle, which wraps it in a
 * FailureException. The rebuilt failure equals the one written, but its origin is read as LOCAL
 * although REMOTE was written.
 */
package io.renbeza.client.meta.message

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcel
import android.os.PersistableBundle
import io.renbeza.client.ClientOptions
import io.renbeza.client.FailureException
import io.renbeza.client.Renbeza
import io.renbeza.client.Tier
import io.renbeza.client.domain.Integrator
import io.renbeza.client.meta.bundle.FailureBundleCodec
import io.renbeza.client.meta.dispatch.Client2
import io.renbeza.client.meta.dispatch.ClientFailure
import io.renbeza.client.meta.keys.MessageIds
import io.renbeza.client.meta.keys.MetaKeys
import io.renbeza.client.meta.keys.ResponseData.ResultKeys
import io.renbeza.client.meta.logging2.Log2
import io.renbeza.client.meta.protocol.Chunk
import io.renbeza.client.meta.protocol.CodecOptions
import io.renbeza.client.meta.protocol.MessageEnvelope
import io.renbeza.client.meta.protocol.put
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessageCodecTest {

    @After
    fun dispose() {
        Renbeza.disposeClient()
    }

    /**
     * An envelope with a result and a failure chunk, written to a Message, carried through a Parcel and
     * read back, has its id, protocol, sequence and chunks; its failure reads back as the one written,
     * passed on with the origin seen from this side.
     */
    @Test
    fun envelopeAndFailureRoundTrip() {
        // The cast to Client2 is needed because FailureBundleCodec asks for a Client2 and its log.
        val client = ClientOptions.Builder()
            .context(RuntimeEnvironment.getApplication())
            .integrator(Integrator("pos-1", "merchant-1", "5ec7e7".toCharArray()))
            .newClient() as Client2
        // An anonymous FailureBundleCodec that supplies only the client and log; its toBundle and
        // fromBundle do the converting.
        val failures = object : FailureBundleCodec {
            override val client: Client2 = client
            override val log: Log2 = client.log
        }
        val codec = MessageFactory.create(name = "pos", options = CodecOptions(client.log))
        // Its chunk is checked again on the failure read back at the end.
        val requestId = MessageEnvelope("pos", MessageIds.paymentTransaction(), UUID.randomUUID(), "payment-1", 7L, 1, Chunk(2, 5, 10), 1000L, null)
        // The failure is written with origin REMOTE; the last assertion expects LOCAL after
        // reading it back.
        val failure = ClientFailure(requestIdentity = requestId, code = 470, detailedCode = 5020, origin = Tier.REMOTE, message = "declined")
        // The result text sits in a bundle nested under MetaKeys.Result, which is where
        // received.resultText finds "approved".
        val result = PersistableBundle().apply { put(MetaKeys.Result, PersistableBundle().apply { put(MetaKeys.ResultFields.TEXT, "approved") }) }
        // toBundle may return null, hence the !!; the result and the failure go under their own
        // result keys in one request.
        val sent = codec.newRequest(MessageIds.paymentTransaction(), mapOf(ResultKeys.RESULT_KEY to result, ResultKeys.FAILURE_KEY to failures.toBundle(failure, codec.protocol)!!))

        val parcel = Parcel.obtain()
        codec.toMessage(sent, Messenger(Handler(Looper.getMainLooper()))).writeToParcel(parcel, 0)
        // The read position must be rewound to the start after writing, or the Message would be
        // read from the end of the data.
        parcel.setDataPosition(0)
        val received = codec.fromMessage(Message.CREATOR.createFromParcel(parcel))
        // Recycling is safe here because the Message has already been rebuilt from the parcel.
        parcel.recycle()

        assertEquals(sent, received)
        assertEquals(0, received.statusCode)
        assertEquals("approved", received.resultText)
        // The failure bundle is read with the received id and protocol; the first argument is
        // passed as null.
        val read = failures.fromBundle(null, received.id, received.getBundle(ResultKeys.FAILURE_KEY), received.protocol)!!
        // fromBundle wraps the rebuilt ClientFailure in a FailureException, so it is taken from
        // error before being compared.
        val remote = (read.error as FailureException).failure as ClientFailure
        assertEquals(failure, remote)
        assertEquals("declined", remote.message)
        assertEquals(requestId.chunk, remote.requestIdentity?.chunk)
        assertEquals(470, read.code)
        assertEquals(5020, read.detailedCode)
        assertEquals(Tier.LOCAL, read.origin)
    }
}
