package io.renbeza.client.meta.bundle

import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.meta.dispatch.ActionInvocation
import io.renbeza.client.meta.dispatch.ClientFailure
import io.renbeza.client.meta.dispatch.RequestOptionsImpl
import io.renbeza.client.meta.logging2.Log2
import io.renbeza.client.meta.protocol.MessageEnvelope
import io.renbeza.client.meta.protocol.MessageId2
import io.renbeza.client.meta.protocol.Protocol

/**
 * Builds outgoing payloads and handles replies for one action type, with failure encoding and
 * decoding inherited from FailureBundleCodec.
 */
internal interface PayloadBuilder<A : Action<*>> : BundleCodec, FailureBundleCodec {

    val priority: Int

    fun toPayload(messageId: MessageId2, requestId: MessageEnvelope?, options: RequestOptionsImpl?, info: ActionInvocation<A>, data: Any? = null, protocol: Protocol): PersistableBundle

    /**
     * May throw. The data, failure and posData arguments may each be null.
     */
    @Throws(Exception::class)
    fun handle(messageId: MessageId2, requestId: MessageEnvelope?, action: A, data: PersistableBundle?, failure: ClientFailure?, posData: PersistableBundle?, protocol: Protocol): Any?

    override val log: Log2

}
