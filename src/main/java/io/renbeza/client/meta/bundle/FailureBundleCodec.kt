package io.renbeza.client.meta.bundle

import android.os.PersistableBundle
import io.renbeza.client.ClientUtil
import io.renbeza.client.OutputUtil
import io.renbeza.client.Tier
import io.renbeza.client.meta.dispatch.ClientFailure
import io.renbeza.client.meta.dispatch.Client2
import io.renbeza.client.meta.dispatch.ConnectedApp
import io.renbeza.client.meta.dispatch.Environment
import io.renbeza.client.meta.dispatch.ResultCode
import io.renbeza.client.meta.dispatch.resultCode
import io.renbeza.client.meta.dispatch.resultCodeOrNull
import io.renbeza.client.meta.logging2.Log2
import io.renbeza.client.meta.keys.LogKeys
import io.renbeza.client.meta.model.keys.MessageKeys.ConfigKeys
import io.renbeza.client.meta.keys.StoreKeys
import io.renbeza.client.meta.protocol.Category
import io.renbeza.client.meta.protocol.Channel
import io.renbeza.client.meta.protocol.Chunked.Chunk
import io.renbeza.client.meta.protocol.MessageEnvelope
import io.renbeza.client.meta.protocol.MessageId2
import io.renbeza.client.meta.protocol.Protocol
import io.renbeza.client.meta.protocol.get
import io.renbeza.client.meta.protocol.put
import io.renbeza.client.meta.protocol.toCode
import io.renbeza.client.meta.protocol.toMessageId
import io.renbeza.client.meta.protocol.toPersistable
import java.util.UUID

interface FailureBundleCodec {

    val client: Client2

    val log: Log2

    /**
     * A null failure gives a null bundle. Only code, detailed code, raw message, request identity,
     * origin tier name and failure id are written here.
     */
    fun toBundle(failure: ClientFailure?, protocol: Protocol): PersistableBundle? = if (failure == null) null else
        PersistableBundle().apply {
            put(LogKeys.intKey2, failure.code)
            put(LogKeys.intKey3, failure.detailedCode)
            put(LogKeys.stringKey3, failure.rawMessage)
            put(LogKeys.bundleKey1, failure.requestIdentity?.let {
                PersistableBundle().apply {
                    put(ConfigKeys.stringKey1, it.entity)
                    put(ConfigKeys.intKey1, it.messageId?.toCode())
                    put(ConfigKeys.stringKey2, it.idString)
                    put(ConfigKeys.stringKey3, it.identifier)
                    put(ConfigKeys.longKey2, it.requestCode)
                    put(ConfigKeys.bundleKey1, it.chunk.toPersistable(protocol))
                    put(ConfigKeys.longKey1, it.created)
                    put(ConfigKeys.intKey2, it.retry)
                    put(ConfigKeys.stringKey12, it.compatibility?.name)
                }
            })
            put(LogKeys.stringKey4, failure.originTier.name)
            put(LogKeys.stringKey1, failure.failureId)
        }


    /**
     * Returns null for a null or empty bundle. Any Throwable while reading, such as a malformed
     * UUID or an unknown Channel name, also gives null.
     */
    fun fromBundle(descriptor: ConnectedApp?, messageId: MessageId2, failure: PersistableBundle?, protocol: Protocol): ClientFailure? = try {
        if (failure == null || failure.isEmpty) null
        else {

            val parsed = run {

                // Only the exact string "LOCAL" means a local origin. A missing or differently
                // spelled value is treated as REMOTE.
                val origin = when (failure.get<String>(LogKeys.stringKey4) == "LOCAL") {
                    true -> Tier.LOCAL
                    false -> Tier.REMOTE
                }

                val error = failure.get<String>(LogKeys.bundleKey3).parseError(protocol, log)

                val failureId = failure.get<String>(LogKeys.stringKey1)
                // A missing code defaults to 450. That value later goes through the 450 branch of
                // the mapping below.
                val code = failure.get<Int>(LogKeys.intKey2) ?: 450
                val code_ = code.resultCode(Tier.REMOTE)
                val resultCode = failure.get<Int>(LogKeys.intKey4)
                val detailedCode = failure.get<Int>(LogKeys.intKey3).resultCodeOrNull(Tier.REMOTE)
                val severity = failure.get<Int>(LogKeys.intKey5) ?: 0
                val message = failure.get<String>(LogKeys.stringKey3)

                val requestId = failure.get<PersistableBundle>(LogKeys.bundleKey1)?.let {
                    val entity = it.get<String>(ConfigKeys.stringKey1) ?: "pos"
                    val messageIdCode = it.get<Int>(ConfigKeys.intKey1)?.toMessageId()
                    val idString = it.get<String>(ConfigKeys.stringKey2)
                    // The identifier falls back to the id string. With no id string the whole
                    // request identity becomes null.
                    val identifier = it.get<String>(ConfigKeys.stringKey3) ?: idString
                    val requestCode = it.get<Long>(ConfigKeys.longKey2)
                    val created = it.get<Long>(ConfigKeys.longKey1)
                    val retry = it.get<Int>(ConfigKeys.intKey2)
                    val compatibility = it.get<String>(ConfigKeys.stringKey12)?.let {
                        Channel.valueOf(it)
                    }

                    if (idString == null || identifier == null) null
                    else {
                        MessageEnvelope(
                                entity,
                                messageIdCode,
                                UUID.fromString(idString),
                                identifier,
                                requestCode,
                                retry,
                                it.get<PersistableBundle>(ConfigKeys.bundleKey1)?.let { bundle ->

                                    val from = bundle.get<Int>(StoreKeys.RetryKeys.intKey1)

                                    // A chunk needs its start position. Without it the chunk is
                                    // null.
                                    if (from == null) null
                                    else {

                                        val size = bundle.get<Int>(StoreKeys.RetryKeys.intKey2) ?: 0
                                        val limit = bundle.get<Int>(StoreKeys.RetryKeys.intKey3)
                                        // With no stored head flag, head is derived from size and
                                        // limit, for example size 5 with limit 5 gives true. With
                                        // no limit it is false.
                                        val head = bundle.get<Boolean>(StoreKeys.RetryKeys.boolKey1) ?: (limit != null && size >= limit)
                                        val tail = bundle.get<Boolean>(StoreKeys.RetryKeys.boolKey2) ?: false
                                        val fwd = bundle.get<Boolean>(StoreKeys.RetryKeys.boolKey3) ?: true

                                        // An out-of-range category index is caught and yields null
                                        // instead of failing the whole failure.
                                        val category = bundle.get<Int>(StoreKeys.RetryKeys.intKey4)?.let {
                                            try {
                                                Category.values()[it]
                                            } catch (ignored: Exception) {
                                                null
                                            }
                                        }

                                        Chunk(from, size, limit, tail, head, category, fwd)
                                    }

                                },
                                created,
                                compatibility
                        )
                    }
                }

                // For a local origin this records the connected app's short string, or "N/A"
                // without a descriptor. For a remote origin it records the current environment
                // name.
                val connection = when (origin.local) {
                    true -> descriptor?.let { OutputUtil.toShortString(it) } ?: "N/A"
                    false -> Environment.currentName()
                }

                ClientFailure(
                        failureId,
                        requestId,
                        code = code_,
                        resultCode = resultCode,
                        detailedCode = detailedCode,
                        severity = severity,
                        origin = origin,
                        version = connection,
                        message = message,
                        received = true,
                        error = error
                )

            }

            // A missing inbound value reads as 0. It feeds the 450 and fallback branches below.
            val inbound = failure.get<Int>(LogKeys.intKey1) ?: 0

            val capabilities = client.clientManager.capabilities()
            val info = capabilities?.readiness

            // maps the received failure onto a local code and a detailed code (result code or plain number)
            val (actionId, errorCode) = when {
                // Branch order matters: the first matching condition wins, so the explicit codes
                // are checked before the inbound fallbacks.
                parsed.code == 110 -> when (parsed.detailedCode) {
                    30 -> when {
                        parsed.message.contains("AUTHENTICATION_REQUIRED") -> 2900
                        parsed.message.contains("CONFIG_REQUIRED") -> when {
                            // Capabilities or readiness may be null. In that case neither flag is
                            // true, so the result is 2950, not 2960.
                            info?.expired != true && info?.configured != true -> 2950
                            else -> 2960
                        }
                        else -> 420
                    }
                    40 -> 2900
                    60, 61 -> 430

                    70 -> when {
                        info?.expired != true && info?.configured != true -> 2950
                        else -> 2960
                    }

                    71 -> 2960
                    // 592 must stay above the 580..599 range, otherwise it would map to 410
                    // instead of 430.
                    592 -> 430
                    in 580..599 -> 410
                    else -> 420
                } to parsed.resolve()
                parsed.code == 490 -> 490 to when (parsed.detailedCode) {
                    501 -> 78
                    else -> 77
                }
                parsed.code == 450 -> {
                    val resolvedErrorCode = when (parsed.detailedCode) {
                        550 -> 410
                        551 -> 420
                        552 -> 430
                        else -> null
                    }

                    // Detailed codes 550 to 552 become 500 with a mapped code. Anything else
                    // becomes 460 with the negated inbound value, for example inbound 0 gives 0.
                    when (resolvedErrorCode == null) {
                        true -> 460 to -inbound
                        false -> 500 to resolvedErrorCode
                    }
                }
                parsed.code == 470 -> 470 to parsed.resolve(5040)
                parsed.code == 480 -> when (parsed.detailedCode) {
                    151 -> 410 to 5020
                    else -> 480 to parsed.resolve()
                }
                parsed.code == 510 -> when (parsed.detailedCode) {
                    409 -> 330 to 199
                    else -> 550 to (parsed.resolve() ?: parsed.resolveOrDefault())
                }
                parsed.code == 100 -> 120 to (when (parsed.detailedCode) {
                    542 -> 55
                    543 -> 57
                    544 -> 58
                    else -> null
                } ?: parsed.resolve())
                parsed.code == 500 -> 540 to (parsed.resolve() ?: parsed.resolveOrDefault())
                parsed.code == 520 -> 420 to parsed.resolveOrDefault()
                parsed.code == 600 -> 600 to parsed.resolve()
                parsed.code == 101 -> 300 to parsed.resolveOrDefault()
                parsed.code == 200 -> 200 to parsed.resolveOrDefault()
                parsed.code == 481 -> 410 to parsed.resolveOrDefault()
                parsed.code == 320 -> 320 to parsed.resolve()
                parsed.code == 999 -> 999 to parsed.resolve()
                else -> when {
                    // Code 120 and inbound -700 both map to 700. The inbound checks only apply
                    // when no code branch above matched.
                    parsed.code == 120 || inbound == -700 -> 700 to parsed.resolveOrDefault()
                    inbound == -900 -> 900 to parsed.resolveOrDefault()
                    inbound == -100 -> 310 to parsed.resolveOrDefault()
                    inbound == -200 -> 450 to parsed.resolveOrDefault()
                    else -> 460 to inbound.resultCodeOrNull(Tier.REMOTE)
                }
            }

            val actionIdd = when {
                // A message containing "runtime invalid", in any case, forces 420 whatever the
                // mapping produced.
                parsed.message.contains("runtime invalid", true) -> 420

                else -> actionId
            }

            val message = when {
                actionIdd == 300 -> {
                    // Keeps the text before the first colon, so "a,b:rest" becomes "a,b", and
                    // compares it with the local privileges. When no capabilities are available,
                    // "[]" is used.
                    val csv = parsed.message.split(":", limit = 2)[0]

                    val privileges = client.clientManager.capabilities()?.privileges ?: "[]"
                    "$csv != $privileges"
                }
                // A 460 message that already contains the received code is kept unchanged, so the
                // code is not appended twice.
                actionIdd == 460 && parsed.message.contains(parsed.code.toString()) -> parsed.message
                // Supplies a default text when no message is available. The status pointer is
                // appended only if the message does not already contain it.
                actionIdd == 999 -> ClientUtil.ifNotAvailable(parsed.message) { "Acme maintenance" }.let {
                    when (it.contains("status.acme.example")) {
                        true -> it
                        else -> "$it - see https://status.acme.example for more details"
                    }
                }
                else -> "${parsed.message} (${parsed.codes})"
            }

            val code = actionIdd.resultCode()
            // errorCode can be a ResultCode or a plain Int. Any other type gives a null detailed
            // code.
            val detailedCode = errorCode as? ResultCode ?: (errorCode as? Int).resultCodeOrNull()

            // the failure is passed on with the origin seen from this side
            ClientFailure(
                    code = code,
                    detailedCode = detailedCode,
                    severity = parsed.severity,
                    exception = parsed.asFailureException(),
                    origin = parsed.origin.let { if (it == Tier.LOCAL) Tier.REMOTE else Tier.LOCAL },
                    version = if (parsed.origin == Tier.LOCAL) Environment.currentName() else parsed.version,
                    message = message
            )

        }
    } catch (e : Throwable) {
        // a failure that cannot be read is logged and dropped
        log.log(6, e, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", failure, e)
        null
    }

}
