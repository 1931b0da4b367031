/*
 * Stand-in for the payment terminal app's partner service, the other end of PartnerClient, which
 * can't be had. An Android Service with a Messenger that speaks the protocol from the service side
 * with the project's own classes: it answers SYS_HANDSHAKE_REQUEST with its own key pair
 * (KeyStoreManager.performKeyExchange), decrypts each request with the session key so derived and
 * encrypts its reply with KeyStoreManager.encryptPayload. Results are computed from the request:
 * a purchase or refund is authorised for the amount and currency asked (an unknown currency is
 * refused), a reversal undoes a transaction this service made (an unknown one is refused), and
 * information returns this terminal's values for the keys asked.
 * A run binds it as ComponentName(Environment.LocalTest.servicePackageName, PartnerService::class.java.name).
 */
package com.calderex.vt.sdk.partner.service

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import app.protocol.KeyStoreManager
import com.calderex.vt.sdk.partner.generated.model.MerchantInfo
import com.calderex.vt.sdk.partner.generated.model.Method
import com.calderex.vt.sdk.partner.generated.model.PurchaseRequest
import com.calderex.vt.sdk.partner.generated.model.PurchaseResult
import com.calderex.vt.sdk.partner.generated.model.PurchaseStatus
import com.calderex.vt.sdk.partner.generated.model.RefundRequest
import com.calderex.vt.sdk.partner.generated.model.RefundResult
import com.calderex.vt.sdk.partner.generated.model.RefundStatus
import com.calderex.vt.sdk.partner.generated.model.ReversalResult
import com.calderex.vt.sdk.partner.generated.model.ReversalResultOriginalResult
import com.calderex.vt.sdk.partner.generated.model.ReversalStatus
import com.calderex.vt.sdk.partner.generated.model.TransactionType
import com.calderex.vt.sdk.shared.enums.InformationKey
import com.calderex.vt.sdk.shared.enums.MessageId
import com.calderex.vt.sdk.shared.exception.NexiError
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import java.time.Instant
import java.util.Currency
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import messages.ClientData
import messages.HandshakeMessage
import messages.InformationMessage
import messages.ModelMessage
import messages.ReversalMessage
import payment.PaymentRequest

@OptIn(ExperimentalSerializationApi::class)
class PartnerService : Service() {
    private val keys by lazy { KeyStoreManager() }
    private val json = ObjectMapper().registerKotlinModule()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    private val messenger by lazy { Messenger(Handler(Looper.getMainLooper()) { receive(it); true }) }

    /** This terminal's settings; the terminal id is drawn when the service is created. */
    private val information = mapOf(
        InformationKey.IsConfigured to true,
        InformationKey.TerminalId to UUID.randomUUID().toString().substring(0, 8),
        InformationKey.MerchantInformation to MERCHANT,
    )
    private val transactions = mutableMapOf<String, ReversalResultOriginalResult>()
    private val reversed = mutableSetOf<String>()

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    private fun receive(request: Message) {
        val source = packageManager.getNameForUid(request.sendingUid) ?: return
        val id = request.data.getString(ID) ?: return
        val payload = request.data.getByteArray(PAYLOAD) ?: return
        val (what, bytes) = if (request.what == MessageId.SYS_HANDSHAKE_REQUEST.value) {
            val answer = keys.performKeyExchange(source, ProtoBuf.decodeFromByteArray<HandshakeMessage>(payload)) ?: return
            MessageId.SYS_HANDSHAKE_RESPONSE.value to ProtoBuf.encodeToByteArray(answer)
        } else {
            val key = keys.loadSecretKey(KeyStoreManager.buildKeyAlias(source, id)) ?: return
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(request.data.getByteArray(IV)))
            request.what to ProtoBuf.encodeToByteArray(answer(request.what, cipher.doFinal(payload)))
        }
        val reply = Message.obtain(null, what)
        reply.data = Bundle().apply {
            putByteArray(PAYLOAD, bytes)
            putString(ID, id)
        }
        if (keys.encryptPayload(reply, source, id)) request.replyTo.send(reply)
    }

    private fun answer(what: Int, payload: ByteArray): ModelMessage = when (what) {
        MessageId.INFORMATION.value -> ProtoBuf.decodeFromByteArray<InformationMessage>(payload)
            .let { reply(it.data) { it.keys.filter(information::containsKey).associateWith(information::getValue) } }
        MessageId.REVERSAL.value -> ProtoBuf.decodeFromByteArray<ReversalMessage>(payload).let { reply(it.data) { reverse(it.uuid) } }
        MessageId.PURCHASE.value, MessageId.REFUND.value -> ProtoBuf.decodeFromByteArray<ModelMessage>(payload).let {
            val type = if (what == MessageId.PURCHASE.value) PurchaseRequest::class.java else RefundRequest::class.java
            reply(it.data) { pay(json.readValue(it.modelJson, type)) }
        }
        else -> ModelMessage(ClientData(null), null, NexiError.UnknownCommand)
    }

    private fun reply(data: ClientData, result: () -> Any): ModelMessage = try {
        ModelMessage(data, json.writeValueAsString(result()))
    } catch (e: NexiError) {
        ModelMessage(data, null, e)
    }

    private fun pay(request: PaymentRequest): ReversalResultOriginalResult {
        val currency = Currency.getAvailableCurrencies().find { it.currencyCode == request.currency }
            ?: throw NexiError.InvalidParameters
        val uuid = UUID.randomUUID()
        val now = Instant.now().toEpochMilli()
        val result = when (request) {
            is PurchaseRequest -> PurchaseResult().uuid(uuid).status(PurchaseStatus.AUTHORISED).method(Method.CARD)
                .totalAmount(request.amount).currency(currency.currencyCode).currencyFractions(currency.defaultFractionDigits)
                .epochTimestamp(now).request(request).type(TransactionType.PURCHASE)
            else -> RefundResult().uuid(uuid).status(RefundStatus.REFUNDED).method(Method.CARD)
                .totalAmount(request.amount).currency(currency.currencyCode).currencyFractions(currency.defaultFractionDigits)
                .epochTimestamp(now).request(request as RefundRequest).type(TransactionType.REFUND)
        }
        transactions[uuid.toString()] = result
        return result
    }

    private fun reverse(uuid: String): ReversalResult {
        val original = transactions[uuid] ?: throw NexiError.InvalidParameters
        val status = if (reversed.add(uuid)) ReversalStatus.REVERSED else ReversalStatus.ALREADY_REVERSED
        return ReversalResult().uuid(UUID.randomUUID()).status(status).method(Method.CARD)
            .epochTimestamp(Instant.now().toEpochMilli()).originalResult(original)
    }

    companion object {
        /** The merchant this stand-in terminal is set up for. */
        val MERCHANT: MerchantInfo = MerchantInfo().name("Stand-in Shop").address("1 Test Street").zipCode("1000").city("Testville")

        private val PAYLOAD = MessageId.PAYLOAD.toString()
        private val IV = MessageId.IV.toString()
        private val ID = MessageId.ID.toString()
    }
}
