/*
 * Converts client failures to and from persistable bundles exchanged across a request. toBundle
 * writes a failure's codes, message, origin name, id and nested request identity under fixed log
 * and request keys. fromBundle reads those keys back into an intermediate failure, maps its code
 * and detailed code through a fixed table onto a local code pair, rewrites the message, and
 * returns a failure whose origin is seen from this side. The mapping consults the client's current
 * capabilities, and any exception while reading is logged through log and turns the result into
 * null.
 */
package io.renbeza.client.meta.bundle

import android.os.PersistableBundle
import io.renbeza.client.ifNotAvailable
import io.renbeza.client.toShortString
import io.renbeza.client.Tier
import io.renbeza.client.meta.dispatch.ClientFailure
import io.renbeza.client.meta.dispatch.Client2
import io.renbeza.client.meta.dispatch.ConnectedApp
import io.renbeza.client.meta.dispatch.Environment
import io.renbeza.client.meta.dispatch.ResultCode
import io.renbeza.client.meta.dispatch.resultCode
import io.renbeza.client.meta.dispatch.resultCodeOrNull
import io.renbeza.client.meta.logging2.Log2
import io.renbeza.client.meta.keys.Preferences.LogKeys
import io.renbeza.client.meta.keys.Preferences.PageInfo
import io.renbeza.client.meta.keys.Preferences.RequestInfo
import io.renbeza.client.meta.protocol.Category
import io.renbeza.client.meta.protocol.Channel
import io.renbeza.client.meta.protocol.Chunk
import io.renbeza.client.meta.protocol.Codes
import io.renbeza.client.meta.protocol.MessageEnvelope
import io.renbeza.client.meta.protocol.MessageId2
import io.renbeza.client.meta.protocol.Protocol
import io.renbeza.client.meta.protocol.get
import io.renbeza.client.meta.protocol.put
import android.os.RemoteException
import java.util.UUID

interface FailureBundleCodec {

    /**
     * Read only by fromBundle, for the current capabilities, readiness and privileges the code
     * mapping and message depend on.
     */
    val client: Client2

    /**
     * Receives the exception of any bundle that fromBundle cannot read.
     */
    val log: Log2

    /**
     * A null failure gives a null bundle rather than an empty one, and fromBundle treats both
     * alike. The keys below are the ones fromBundle reads back.
     */
    fun toBundle(failure: ClientFailure?, protocol: Protocol): PersistableBundle? = if (failure == null) null else
        PersistableBundle().apply {
            put(LogKeys.SYNC_ERROR, failure.code)
            put(LogKeys.LINK_ERROR, failure.detailedCode)
            put(LogKeys.CONTEXT, failure.message)
            // The request identity travels as a nested bundle, written by the overload below and
            // read back field by field in fromBundle.
            put(LogKeys.ERROR, failure.requestIdentity?.let(::toBundle))
            put(LogKeys.MESSAGE, failure.origin.name)
            put(LogKeys.LABEL, failure.failureId)
        }

    /** The request identity [it], as a failure and the result chunk of a request carry it. */
    fun toBundle(it: MessageEnvelope): PersistableBundle =
                PersistableBundle().apply {
                    put(RequestInfo.Keys.CALLER, it.entity)
                    // The message id is stored as its code and turned back with Codes.fromCode
                    // when read.
                    put(RequestInfo.Keys.CALL_CODE, it.messageId?.let(Codes::toCode))
                    put(RequestInfo.Keys.CALL_ID, it.idString)
                    put(RequestInfo.Keys.THREAD, it.identifier)
                    put(RequestInfo.Keys.TIMEOUT_MS, it.requestCode)
                    // The page chunk is nested once more, using the same page keys that fromBundle
                    // reads.
                    put(RequestInfo.Keys.PAGE, it.chunk?.toPersistable())
                    put(RequestInfo.Keys.VALID_UNTIL, it.created)
                    put(RequestInfo.Keys.RETRY, it.retry)
                    put(RequestInfo.Keys.CHANNEL, it.compatibility?.name)
                }


    fun fromBundle(descriptor: ConnectedApp?, messageId: MessageId2, failure: PersistableBundle?, protocol: Protocol): ClientFailure? = try {
        // Both a missing and an empty bundle give null, so callers get no failure for either.
        if (failure == null || failure.isEmpty) null
        else {

            val parsed = run {

                // Only the exact text LOCAL counts as local; a missing or any other value is taken
                // as remote.
                val origin = when (failure.get(LogKeys.MESSAGE) == "LOCAL") {
                    true -> Tier.LOCAL
                    false -> Tier.REMOTE
                }

                val error = failure.get(LogKeys.REPORT).parseError()

                val failureId = failure.get(LogKeys.LABEL)
                // A bundle without a code is treated as code 450, which takes the 450 branch of
                // the mapping below.
                val code = failure.get(LogKeys.SYNC_ERROR) ?: 450
                val code_ = code.resultCode(Tier.REMOTE)
                val resultCode = failure.get(LogKeys.RESPONSE_ERROR)
                val detailedCode = failure.get(LogKeys.LINK_ERROR).resultCodeOrNull(Tier.REMOTE)
                val severity = failure.get(LogKeys.KERNEL_ERROR) ?: 0
                val message = failure.get(LogKeys.CONTEXT)

                val requestId = failure.get(LogKeys.ERROR)?.let {
                    // A missing caller defaults to pos, and a missing thread falls back to the
                    // call id.
                    val entity = it.get(RequestInfo.Keys.CALLER) ?: "pos"
                    val messageIdCode = it.get(RequestInfo.Keys.CALL_CODE)?.let(Codes::fromCode)
                    val idString = it.get(RequestInfo.Keys.CALL_ID)
                    val identifier = it.get(RequestInfo.Keys.THREAD) ?: idString
                    val requestCode = it.get(RequestInfo.Keys.TIMEOUT_MS)
                    val created = it.get(RequestInfo.Keys.VALID_UNTIL)
                    val retry = it.get(RequestInfo.Keys.RETRY)
                    // An unknown channel name makes valueOf throw, which the outer catch turns
                    // into a null result for the whole failure.
                    val compatibility = it.get(RequestInfo.Keys.CHANNEL)?.let {
                        Channel.valueOf(it)
                    }

                    // Without a call id there is no envelope. A call id that is not a valid UUID
                    // makes fromString throw and ends in the catch.
                    if (idString == null || identifier == null) null
                    else {
                        MessageEnvelope(
                                entity,
                                messageIdCode,
                                UUID.fromString(idString),
                                identifier,
                                requestCode,
                                retry,
                                it.get(RequestInfo.Keys.PAGE)?.let { bundle ->

                                    val from = bundle.get(PageInfo.Keys.SIZE)

                                    // A page bundle without its SIZE entry yields no chunk.
                                    if (from == null) null
                                    else {

                                        val size = bundle.get(PageInfo.Keys.INDEX) ?: 0
                                        val limit = bundle.get(PageInfo.Keys.TOTAL)
                                        // When LAST is absent it is derived: with a TOTAL of 10
                                        // and an INDEX of 10 it is true, and without a TOTAL it is
                                        // false.
                                        val head = bundle.get(PageInfo.Keys.LAST) ?: (limit != null && size >= limit)
                                        val tail = bundle.get(PageInfo.Keys.MORE) ?: false
                                        val fwd = bundle.get(PageInfo.Keys.VALID) ?: true

                                        // The category is stored as an ordinal; one outside the
                                        // enum's range becomes null instead of failing the read.
                                        val category = bundle.get(PageInfo.Keys.CATEGORY)?.let {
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

                // A local origin names the connected app, or N/A without a descriptor; a remote
                // origin names the current environment.
                val connection = when (origin.local) {
                    true -> descriptor?.toShortString() ?: "N/A"
                    false -> Environment.currentName()
                }

                ClientFailure(
                        failureId,
                        requestId,
                        code = code_,
                        actualCode = resultCode,
                        detailedCode = detailedCode,
                        severity = severity,
                        origin = origin,
                        version = connection,
                        message = message,
                        unmarshalled = true,
                        error = error
                )

            }

            // Defaults to 0, so with no value the 450 fallback below yields a detailed code of -0,
            // that is 0.
            val inbound = failure.get(LogKeys.PAYMENT_ERROR) ?: 0

            // Capabilities may be null; then info is null, and both readiness checks below see not
            // true, which selects 2950.
            val capabilities = client.clientManager.capabilities()
            val info = capabilities?.readiness

            // maps the received failure onto a local code and a detailed code (result code or plain number)
            val (actionId, errorCode) = when {
                // Code 110 branches on the detailed code. For example, detailed 30 with
                // CONFIG_REQUIRED in the message and no readiness gives 2950. Detailed 592 gives
                // 430 before the 580 to 599 range can give 410.
                parsed.code == 110 -> when (parsed.detailedCode) {
                    30 -> when {
                        parsed.message.contains("AUTHENTICATION_REQUIRED") -> 2900
                        parsed.message.contains("CONFIG_REQUIRED") -> when {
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
                    592 -> 430
                    in 580..599 -> 410
                    else -> 420
                } to parsed.resolve()
                // For example, detailed 501 gives 490 to 78, and any other detailed code gives 490
                // to 77.
                parsed.code == 490 -> 490 to when (parsed.detailedCode) {
                    501 -> 78
                    else -> 77
                }
                // Detailed codes 550 to 552 give 500 paired with 410, 420 or 430. Anything else
                // gives 460 paired with the negated inbound value, so an inbound of 7 yields -7.
                parsed.code == 450 -> {
                    val resolvedErrorCode = when (parsed.detailedCode) {
                        550 -> 410
                        551 -> 420
                        552 -> 430
                        else -> null
                    }

                    when (resolvedErrorCode == null) {
                        true -> 460 to -inbound
                        false -> 500 to resolvedErrorCode
                    }
                }
                // Uses the detailed code, or 5040 when there is none.
                parsed.code == 470 -> 470 to parsed.resolve(5040)
                parsed.code == 480 -> when (parsed.detailedCode) {
                    151 -> 410 to 5020
                    else -> 480 to parsed.resolve()
                }
                // A conflict detail of 409 gives 330 to 199. Otherwise the detailed code, or
                // failing that the code, goes with 550.
                parsed.code == 510 -> when (parsed.detailedCode) {
                    409 -> 330 to 199
                    else -> 550 to (parsed.resolve() ?: parsed.resolveOrDefault())
                }
                // Details 542, 543 and 544 map to 55, 57 and 58; any other detail passes through
                // unchanged.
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
                    // Unlisted codes fall back to the inbound value, where -700, -900, -100 and
                    // -200 select fixed local codes. Any other value pairs 460 with the inbound
                    // value as a result code.
                    parsed.code == 120 || inbound == -700 -> 700 to parsed.resolveOrDefault()
                    inbound == -900 -> 900 to parsed.resolveOrDefault()
                    inbound == -100 -> 310 to parsed.resolveOrDefault()
                    inbound == -200 -> 450 to parsed.resolveOrDefault()
                    else -> 460 to inbound.resultCodeOrNull(Tier.REMOTE)
                }
            }

            // A message containing runtime invalid, in any case, forces local code 420 whatever
            // the table chose.
            val actionIdd = when {
                parsed.message.contains("runtime invalid", true) -> 420

                else -> actionId
            }

            val message = when {
                // For code 300 the message becomes the text before the first colon compared with
                // the current privileges. For example, a,b:missing against no capabilities gives
                // a,b != [].
                actionIdd == 300 -> {
                    val csv = parsed.message.split(":", limit = 2)[0]

                    val privileges = client.clientManager.capabilities()?.privileges ?: "[]"
                    "$csv != $privileges"
                }
                // Code 460 keeps the message unchanged when it already contains the received
                // code's digits.
                actionIdd == 460 && parsed.message.contains(parsed.code.toString()) -> parsed.message
                // An unavailable message is replaced by a fixed maintenance text, and a
                // status-page reference is appended unless the text already contains it.
                actionIdd == 999 -> parsed.message.ifNotAvailable { "Acme maintenance" }.let {
                    when (it.contains("status.acme.example")) {
                        true -> it
                        else -> "$it - see https://status.acme.example for more details"
                    }
                }
                else -> "${parsed.message} (${parsed.codes})"
            }

            // The code pair may hold a ResultCode, an Int or null. Only the first two yield a
            // detailed code, and null stays null.
            val code = actionIdd.resultCode()
            val detailedCode = errorCode as? ResultCode ?: (errorCode as? Int).resultCodeOrNull()

            // the failure is passed on with the origin seen from this side
            ClientFailure(
                    code = code,
                    detailedCode = detailedCode,
                    severity = parsed.severity,
                    error = parsed.asFailureException(),
                    origin = parsed.origin.let { if (it == Tier.LOCAL) Tier.REMOTE else Tier.LOCAL },
                    version = if (parsed.origin == Tier.LOCAL) Environment.currentName() else parsed.version,
                    message = message
            )

        }
    } catch (e : Throwable) {
        // a failure that cannot be read is logged and dropped
        log.log(6, e, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", failure, e)
        // A thrown read error ends here as a null failure, the same result as an absent bundle.
        null
    }

}

/** Writes this chunk with the keys fromBundle reads it with. */
private fun Chunk.toPersistable(): PersistableBundle = PersistableBundle().apply {
    // The chunk's value goes under SIZE and its size under INDEX, the pairing that fromBundle
    // reads back as from and size.
    put(PageInfo.Keys.SIZE, value)
    put(PageInfo.Keys.INDEX, size)
    put(PageInfo.Keys.TOTAL, limit)
    put(PageInfo.Keys.LAST, head)
    put(PageInfo.Keys.MORE, tail)
    put(PageInfo.Keys.VALID, fwd)
    // Written as the ordinal that fromBundle indexes back into Category.values(), so reordering
    // the enum changes what is read.
    put(PageInfo.Keys.CATEGORY, category?.ordinal)
}

/** The error a received failure names (its type under LABEL, its text under CONTEXT), or null. */
private fun PersistableBundle?.parseError(): Throwable? =
    if (this == null || isEmpty) null else RemoteException(listOfNotNull(get(LogKeys.LABEL), get(LogKeys.CONTEXT)).joinToString(": "))

/** The detailed code of this failure, or [default] when it has none. */
private fun ClientFailure.resolve(default: Int? = null): Int? = detailedCode ?: default

/** The detailed code of this failure, or its code when it has none. */
private fun ClientFailure.resolveOrDefault(): Int = detailedCode ?: code
