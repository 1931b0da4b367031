/*
 * Routes transaction actions through a generic request dispatcher. These actions are payments,
 * refunds, loyalty purchases, transaction and receipt queries, batch listings, cancellations and
 * pending-transaction processing. Each action class gets a descriptor with argument slots,
 * timeouts, awaited events and privileges. invocationOf lays out the positional arguments that
 * createFailure later reads back to remap root-cause codes into the 1000-1999 range. During card
 * transactions, handleMessage accepts card-data and loyalty-token events and continues the request
 * on its handler through dispatchRequest or the loyalty callback path. Cancellation answers
 * combine the cancellation privilege, the acquirer terminal's cancellation policy from the client
 * capabilities, and a caller-supplied fallback.
 */
package io.renbeza.client.meta.request

import android.os.PersistableBundle
import androidx.annotation.WorkerThread
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.contains
import io.renbeza.client.hasFailureCode
import io.renbeza.client.languageOrNull
import io.renbeza.client.rootCause
import io.renbeza.client.supportedLanguages
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.domain.batchTypeOf
import io.renbeza.client.domain.processor
import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.meta.core.strictBehaviour
import io.renbeza.client.meta.dispatch.ActionDescriptor
import io.renbeza.client.meta.dispatch.ActionInvocation
import io.renbeza.client.meta.dispatch.BaseRequestOptions
import io.renbeza.client.meta.dispatch.Capabilities2
import io.renbeza.client.meta.dispatch.ClientFailure
import io.renbeza.client.meta.dispatch.ManagedRequest
import io.renbeza.client.meta.dispatch.ParameterValue
import io.renbeza.client.meta.dispatch.PrivilegeDefaults
import io.renbeza.client.meta.dispatch.ProcessedRequest
import io.renbeza.client.meta.dispatch.RecordStore
import io.renbeza.client.meta.dispatch.RequestDispatcher
import io.renbeza.client.meta.dispatch.createCode
import io.renbeza.client.meta.dispatch.RequestSupport
import io.renbeza.client.meta.dispatch.SdkVersionConstants
import io.renbeza.client.meta.dispatch.hasBehaviour
import io.renbeza.client.meta.dispatch.parameterValueOfName
import io.renbeza.client.meta.dispatch.resolveParameter
import io.renbeza.client.meta.impl.AidRecord
import io.renbeza.client.meta.impl.CardDetails
import io.renbeza.client.meta.impl.LoyaltyTokenImpl
import io.renbeza.client.meta.impl.TransactionResult
import io.renbeza.client.meta.keys.BundleKeys
import io.renbeza.client.meta.keys.MessageIds
import io.renbeza.client.meta.logging2.LogMessage
import io.renbeza.client.meta.protocol.Envelope
import io.renbeza.client.meta.protocol.MessageId
import io.renbeza.client.meta.protocol.RequestId
import io.renbeza.client.meta.protocol.BundleAccess
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.CardTransactionAction
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.transaction.TransactionManager
import io.renbeza.client.transaction.TransactionRequestOptions
import java.util.Locale

/**
 * Extends the generic RequestDispatcher with transaction-specific descriptors, argument layouts,
 * failure mapping, option handling and cancellation rules; the records it selects from are the
 * RecordStore handed to the superclass.
 */
class TransactionRequestManager(
    requests: RecordStore<TransactionAction<*>>
) : RequestDispatcher<TransactionAction<*>>(requests),
    TransactionManager, RequestSupport {

    /**
     * Overridden value read by the RequestDispatcher base; nothing in this class reads it.
     */
    override val concurrencyLimit = 10

    /** The variant of the transaction message ids. */
    override val priority = 10

    /** Mapped failure codes for which the transaction result is reported as cancelled. */
    val cancelledCodes: Set<Int> by lazy(LazyThreadSafetyMode.NONE) { setOf(1400, 1700) }

    /**
     * Continues a card transaction once handleMessage has accepted its card data. It fills in a
     * default group, records on the usage object the processor named by the card and the
     * terminal's compatibility for this action, and logs when that compatibility is known but not
     * FULL. It then posts dispatchCallback with a RequestCallback onto the request's handler, so
     * the rest of the request runs there rather than on the calling worker thread.
     */
    fun dispatchRequest(request: ManagedRequest, card: CardDetails) {
        // Only fills an absent group, so a group chosen earlier for the request is kept.
        if (request.group == null) {
            request.group = request.defaultGroup
        }
        val usage = request.usage
        val processor = card.processorName.processor()
        // The safe-call chain leaves compatibility null when capabilities have no terminal, the
        // terminal has no acquirer entry for this processor, or the action is not listed; a null
        // compatibility suppresses the log below.
        val compatibility = request.capabilities.terminal
            ?.acquirerTerminal(processor)
            ?.supportedAction(request.info.action)
        val supportability = request.options.supportability
        usage.processor = processor
        usage.compatibility = compatibility

        // A request that claims FULL supportability logs the mismatch at level 6, any other at
        // level 5; for example an action reported as partial against a FULL request logs at 6.
        val level = if (supportability == ClientCompatibility.FULL) 6 else 5
        val logger = log
        if (compatibility != null && compatibility != ClientCompatibility.FULL && logger.isEnabled(level)) {
            // Message building is wrapped so a formatting failure can never abort the dispatch;
            // the log line is simply dropped.
            val message: Any? = try {
                logger.message(
                    "Action usage with %s action supportability and %s request supportability for %s processor: %s",
                    compatibility, supportability, processor, usage
                )
            } catch (e: Throwable) {
                null
            }
            // A LogMessage goes through log(); any other non-null result is printed as plain text.
            if (message is LogMessage) {
                logger.log(level, message)
            } else if (message != null) {
                logger.print(level, message.toString())
            }
        }

        // resolveHandler picks the handler for this request, which can depend on the key from
        // handlerKey.
        resolveHandler(request).post {
            dispatchCallback(request, null, RequestCallback(request, card))
        }
    }

    /**
     * Supplies the key that handler resolution can use to group requests. Query, receipt, cancel
     * and pending actions use the request id carried by the action, card transactions use the
     * request's transactionRequestId, and every other action gets null. The checks run in the
     * order written, so the first matching type decides.
     */
    override fun handlerKey(request: ManagedRequest): String? {
        val action = request.info.action
        if (action is ProcessPendingTransaction) return action.requestId
        if (action is CardTransactionAction<*>) return request.transactionRequestId
        if (action is GetTransaction) return action.requestId
        if (action is GetReceipt) return action.requestId
        if (action is CancelTransaction) return action.requestId
        return null
    }

    /**
     * Maps failures of managed transaction requests to client failure codes (1000-1999),
     * based on the root cause, its response code and the transaction result.
     */
    override fun createFailure(
        reason: Any,
        request: Request?,
        result: Any?,
        callbackId: Int?
    ): ClientFailure {
        // The failure is normalised first; every branch below reads its code, origin and root
        // cause, and the unmapped path hands this object, not the raw reason, to the superclass.
        val failure = ClientFailure.fromRequest(reason, request)

        val code = failure.code

        // Codes already in 1000..1999 pass through unchanged, so a failure that was mapped once is
        // never remapped; 1400 returns here, while 12400 continues.
        if (code in 1000 until 2000) // already a client code, return
            return failure

        // Only managed requests are remapped; anything else goes straight to the superclass at the
        // end.
        if (request is ManagedRequest) {
            // A root cause that is not a ClientFailure leaves rootCause null, so every code
            // comparison below is false and only the result-based branches can still match.
            val rootCause = failure.rootCause() as? ClientFailure
            // Kept as a var because the response attached to the mapped failure may be replaced by
            // the transaction result's own response further down.
            var response = rootCause?.response(false)
            val responseCode = response?.code()

            // The first matching branch wins, and null means no mapping. For example, an aborted
            // request yields null even with root code 12400, so the superclass handles it.
            val generated: Int? =
                when {
                    request.state == RequestState.ABORTED ||
                            (failure.origin == Tier.LOCAL && failure.hasFailureCode(800)) -> null
                    // 12400 and 12410 are mapped here only for requests with strict behaviour.
                    // Without it, 12400 can still reach the detailed-code branches below or the
                    // 12000..13000 catch-all, which gives 1200.
                    rootCause?.code == 12400 && hasBehaviour(request, strictBehaviour()) -> 1400
                    rootCause?.code == 12410 && hasBehaviour(request, strictBehaviour()) -> 1420
                    // Root codes 12420, 12430, 12440 and 12450 map to 1600, 1620, 1700 and 1720
                    // whatever the request's behaviour.
                    rootCause?.code == 12420 -> 1600
                    rootCause?.code == 12430 -> 1620
                    rootCause?.code == 12440 -> 1700
                    rootCause?.code == 12450 -> 1720
                    // For a parameter-rejected response, the outcome depends on which optional
                    // features the invocation carried. Slot 3 holds the dcc value and slot 4 the
                    // surcharge value, as laid out by invocationOf. A ClientFailure found in
                    // either slot is rethrown as an exception instead of being mapped.
                    responseCode == parameterRejectedCode() -> {
                        val invocation = request.info
                        val parameterCode = when (invocation.action) {
                            is RefundTransaction -> {
                                // Refunds carry only the dcc slot: dcc true gives 1700, anything
                                // else gives no parameter code.
                                if (invocation.arguments[3] is ClientFailure) throw (
                                    invocation.arguments[3] as ClientFailure
                                ).asFailureException()
                                val dccValue = invocation.arguments[3] as ParameterValue<*>?
                                if (dccValue?.value == true) 1700 else null
                            }
                            is PaymentTransaction -> {
                                if (invocation.arguments[3] is ClientFailure) throw (
                                    invocation.arguments[3] as ClientFailure
                                ).asFailureException()
                                val dccValue = invocation.arguments[3] as ParameterValue<*>?
                                if (invocation.arguments[4] is ClientFailure) throw (
                                    invocation.arguments[4] as ClientFailure
                                ).asFailureException()
                                val surchargeValue = invocation.arguments[4] as ParameterValue<*>?
                                when {
                                    // Payment: dcc=false with surcharge=true gives 1600, dcc=true
                                    // with surcharge=false gives 1700, and both true or neither
                                    // true give null, which falls back to 1398 or 1399 below.
                                    surchargeValue?.value == true && dccValue?.value != true -> 1600
                                    dccValue?.value != true || surchargeValue?.value == true -> null
                                    else -> 1700
                                }
                            }
                            is LoyaltyTransaction -> {
                                // Loyalty: 1400 only when neither dcc nor surcharge is true,
                                // otherwise null and the 1398/1399 fallback applies.
                                if (invocation.arguments[3] is ClientFailure) throw (
                                    invocation.arguments[3] as ClientFailure
                                ).asFailureException()
                                val dccValue = invocation.arguments[3] as ParameterValue<*>?
                                if (invocation.arguments[4] is ClientFailure) throw (
                                    invocation.arguments[4] as ClientFailure
                                ).asFailureException()
                                val surchargeValue = invocation.arguments[4] as ParameterValue<*>?
                                if (surchargeValue?.value == true || dccValue?.value == true) null
                                else 1400
                            }
                            else -> 1398
                        }
                        // With no parameter-specific code, root code 12498 gives 1398 and any
                        // other root code gives 1399.
                        parameterCode ?: if (rootCause!!.code == 12498) 1398 else 1399
                    }
                    // Outside a parameter rejection, 12498 and 12499 map directly to 1398 and
                    // 1399.
                    rootCause?.code == 12498 -> 1398
                    rootCause?.code == 12499 -> 1399
                    // Branches further down also test detailed codes, so order matters: a 12400
                    // root cause with detailed code 5020 reaches 1420 only when no earlier branch
                    // matched.
                    responseCode == notSupportedCode() -> 1400
                    (rootCause?.code == 12400 || rootCause?.code == 12000) && rootCause?.detailedCode == 5020 -> 1420
                    (rootCause?.code == 12400 || rootCause?.code == 12000) && rootCause?.detailedCode == 5025 -> 1420
                    (rootCause?.code == 12400 || rootCause?.code == 12500) && rootCause?.detailedCode == 2121 -> 1400
                    rootCause?.code == 12420 && rootCause.detailedCode == 2121 -> 1600
                    rootCause?.code == 12440 && rootCause.detailedCode == 2121 -> 1700
                    // 12010, 12020 and 12030 map to 1800, 1810 and 1300 regardless of detailed
                    // code.
                    rootCause?.code == 12010 -> 1800
                    rootCause?.code == 12020 -> 1810
                    rootCause?.code == 12030 -> 1300
                    // With a TransactionResult and the request not marked aborted, the mapping
                    // follows the result's state; any other result type skips this branch.
                    result is TransactionResult && request.aborted?.aborted != true -> when (result.state) {
                        // Declined gives 1000. It gives 1010 instead when the response carries the
                        // offline-decline code, or when the root cause's detailed code is -4864.
                        TransactionStates.DECLINED ->
                            if (responseCode != offlineDeclineCode()) {
                                if (rootCause?.detailedCode == -4864) 1010 else 1000
                            } else {
                                1010
                            }
                        // A result still processing maps to 1300.
                        TransactionStates.PROCESSING -> 1300
                        else -> {
                            // For other states the detailed code is checked before the state. A
                            // CANCELLED result with detailed code 5030 therefore gives 1500.
                            // Without a listed detailed code, CANCELLED or root code 900 gives
                            // 1100, and everything else gives 1200.
                            val detailedCode = rootCause?.detailedCode
                            when {
                                detailedCode == 5510 -> 1410
                                detailedCode == 5520 -> 1510
                                detailedCode == 5540 -> 1610
                                detailedCode == 5030 -> 1500
                                detailedCode == 5031 || detailedCode == 5032 -> 1550
                                result.state != TransactionStates.CANCELLED && rootCause?.code != 900 -> 1200
                                else -> 1100
                            }
                        }
                    }
                    // This branch and the ones after it only run when no TransactionResult was
                    // available for the branch above, or the request was marked aborted.
                    rootCause?.code == 12200 && rootCause.detailedCode == -3 -> 1000
                    // Without a result, root code 900 gives 1100. The next branch gives 1300 for a
                    // local failure after a card tap, or after submission of a non-card action.
                    result == null && request.aborted?.aborted != true && rootCause?.code == 900 -> 1100
                    (result == null && failure.origin == Tier.LOCAL && request.cardTapped != null) ||
                            (result == null && failure.origin == Tier.LOCAL &&
                                    request.action !is CardTransactionAction<*> && request.submitted == true) -> 1300
                    // Any remaining root code from 12000 through 13000 inclusive falls back to
                    // 1200.
                    rootCause != null && rootCause.code in 12000..13000 -> 1200
                    else -> null
                }

            // The mapped failure takes its code from createCode, keeps the original root code as
            // actualCode, and prefers the root cause's message and error over the outer failure's.
            if (generated != null) {
                val mappedCode = createCode(generated)
                val originalCode = rootCause?.code
                val requestId = request.requestId()
                val message = rootCause?.message ?: failure.message
                // Mapped failures are always reported with REMOTE origin, even when the source
                // failure was LOCAL.
                val tier = Tier.REMOTE
                val error = rootCause?.error ?: failure.error
                val mapped = ClientFailure(
                    requestIdentity = requestId,
                    callbackId = callbackId,
                    code = mappedCode,
                    actualCode = originalCode,
                    origin = tier,
                    message = message,
                    error = error
                )

                // Only a TransactionResult is attached as the failure's value; any other result is
                // dropped.
                var transactionResult = result as? TransactionResult

                // For the codes in cancelledCodes the attached result is switched to CANCELLED. A
                // generated 1700 with a DECLINED result is therefore reported with state
                // CANCELLED.
                if (cancelledCodes.contains(generated)) {
                    transactionResult = transactionResult?.withState(TransactionStates.CANCELLED)
                }
                mapped.value = transactionResult
                // The result's own response, when present, replaces the root-cause response
                // captured earlier.
                transactionResult?.response()?.let { response = it }
                mapped.setResponse(response)
                return mapped
            }
        }
        // Unmapped failures, including those of non-managed requests, are delegated to the
        // superclass.
        return super.createFailure(failure, request, result, callbackId)
    }

    /**
     * The cast requires options created by createOptions and throws for any other type. Locale,
     * ISO-code and card-selection flags only override defaults when their bundle keys are present.
     * The superclass reads its own keys last.
     */
    override fun readOptions(options: BaseRequestOptions, request: PersistableBundle): BaseRequestOptions {
        val transactionOptions = options as TransactionRequestOptionsImpl
        // The stored string is parsed as an IETF BCP 47 language tag by Locale.forLanguageTag.
        val locale: String? = BundleAccess.read(request, BundleKeys.Request.Transaction.LOCALE)
        if (locale != null) {
            transactionOptions.storeCardHolderLocale(Locale.forLanguageTag(locale))
        }
        val amountIsoCodes: Boolean? = BundleAccess.read(request, BundleKeys.Request.Transaction.AMOUNT_ISO_CODES)
        if (amountIsoCodes != null) {
            transactionOptions.amountIsoCodes = amountIsoCodes
        }
        val cardSelection: Boolean? = BundleAccess.read(request, BundleKeys.Request.Transaction.CARD_SELECTION)
        if (cardSelection != null) {
            transactionOptions.cardSelection = cardSelection
        }
        // Unlike the fields above, batchType is assigned on every call from whatever the bundle
        // read returns, including when the key is absent.
        transactionOptions.batchType =
            batchTypeOf(BundleAccess.read(request, BundleKeys.Request.Transaction.BATCH_TYPE))
        // Application ids come from the terminal capabilities rather than the bundle; without
        // capabilities the options keep their current list.
        client.clientManager.capabilities()?.terminal?.supportedApplicationIds?.values?.let {
            transactionOptions.applicationIds = it
        }
        return super.readOptions(options, request)
    }

    /**
     * Turns an action into an invocation whose arguments sit in fixed positions. Card transactions
     * use the order amount, scheme, POS reference, dcc, surcharge, tipping, store-card. That puts
     * dcc at index 3 and surcharge at index 4, which are the slots createFailure inspects.
     */
    override fun invocationOf(
        action: TransactionAction<*>,
        operation: Int,
        validation: Int
    ): ActionInvocation<TransactionAction<*>>? {
        // A null from TransactionActions.wrap or descriptorOf means no invocation is built.
        val resolved = TransactionActions.wrap(action, this) ?: return null
        // An action type without a descriptor yields no invocation, just as a failed wrap does.
        val descriptor = descriptorOf(resolved) ?: return null
        // Plain values go through parameterValueOfName, while dcc, surcharge and tipping go
        // through resolveParameter. A ClientFailure ending up in the dcc or surcharge slot is
        // rethrown by createFailure.
        if (resolved is LoyaltyTransaction) {
            return ActionInvocation<TransactionAction<*>>(
                resolved,
                descriptor,
                operation,
                parameterValueOfName(resolved.parameters, resolved.parameters?.amount, resolved.amount),
                parameterValueOfName(resolved.parameters, resolved.parameters?.scheme, resolved.scheme),
                parameterValueOfName(
                    resolved.parameters,
                    resolved.parameters?.posReferenceNumber,
                    resolved.posReferenceNumber
                ),
                resolveParameter(resolved.parameters, resolved.parameters?.dcc, resolved.dcc),
                resolveParameter(resolved.parameters, resolved.parameters?.surcharge, resolved.surcharge),
                resolveParameter(resolved.parameters, resolved.parameters?.tipping, resolved.tipping),
                parameterValueOfName(resolved.parameters, resolved.parameters?.storeCard, resolved.storeCard)
            )
        }
        // Payments use the same seven-slot layout as loyalty transactions.
        if (resolved is PaymentTransaction) {
            return ActionInvocation<TransactionAction<*>>(
                resolved,
                descriptor,
                operation,
                parameterValueOfName(resolved.parameters, resolved.parameters?.amount, resolved.amount),
                parameterValueOfName(resolved.parameters, resolved.parameters?.scheme, resolved.scheme),
                parameterValueOfName(
                    resolved.parameters,
                    resolved.parameters?.posReferenceNumber,
                    resolved.posReferenceNumber
                ),
                resolveParameter(resolved.parameters, resolved.parameters?.dcc, resolved.dcc),
                resolveParameter(resolved.parameters, resolved.parameters?.surcharge, resolved.surcharge),
                resolveParameter(resolved.parameters, resolved.parameters?.tipping, resolved.tipping),
                parameterValueOfName(resolved.parameters, resolved.parameters?.storeCard, resolved.storeCard)
            )
        }
        // Refunds stop after the dcc slot, which is why createFailure reads only index 3 for
        // refunds.
        if (resolved is RefundTransaction) {
            return ActionInvocation<TransactionAction<*>>(
                resolved,
                descriptor,
                operation,
                parameterValueOfName(resolved.parameters, resolved.parameters?.amount, resolved.amount),
                parameterValueOfName(resolved.parameters, resolved.parameters?.scheme, resolved.scheme),
                parameterValueOfName(
                    resolved.parameters,
                    resolved.parameters?.posReferenceNumber,
                    resolved.posReferenceNumber
                ),
                resolveParameter(resolved.parameters, resolved.parameters?.dcc, resolved.dcc)
            )
        }
        // Single-request queries carry just the request id in slot 0.
        if (resolved is GetTransaction) {
            return ActionInvocation<TransactionAction<*>>(resolved, descriptor, operation, resolved.requestId)
        }
        if (resolved is GetReceipt) {
            return ActionInvocation<TransactionAction<*>>(resolved, descriptor, operation, resolved.requestId)
        }
        // Slot order is origin, batch number, entity.
        if (resolved is GetTransactions) {
            return ActionInvocation<TransactionAction<*>>(
                resolved,
                descriptor,
                operation,
                resolved.origin,
                resolved.batchNumber,
                resolved.entity
            )
        }
        if (resolved is CancelTransaction) {
            // Without a request id, the latest cancellable request is used
            val requestId = resolved.requestId ?: latestCancellableRequestId()
            // When no id can be found, slot 0 holds a ClientFailure (code 1800, detailed code
            // 1002) whose severity is the validation value plus 70, instead of an id.
            val value: Any = requestId ?: ClientFailure(
                code = 1800,
                detailedCode = 1002,
                severity = validation + 70,
                message = "!latest"
            )
            val invocation = ActionInvocation<TransactionAction<*>>(resolved, descriptor, operation, value)
            // Slot 1 records whether the id was looked up rather than given by the caller.
            invocation.arguments[1] = resolved.requestId == null
            return invocation
        }
        if (resolved is ProcessPendingTransaction) {
            return ActionInvocation<TransactionAction<*>>(resolved, descriptor, operation, resolved.requestId)
        }
        // Any other action, such as GetBatches, carries no arguments.
        return ActionInvocation<TransactionAction<*>>(resolved, descriptor, operation)
    }

    /**
     * Counts the options that the connected SDK version cannot honour and logs that count; the
     * count itself never fails the request. For a version below the tipping version, text id 120
     * counts once and id 110 once more below the surcharge version. Ids 200 and text 100 count
     * further below the store-card version. Only unsupported application ids return a failure.
     */
    override fun validateOptions(options: BaseRequestOptions, capabilities: Capabilities2): ClientFailure? {
        val transactionOptions = options as? TransactionRequestOptionsImpl
        if (transactionOptions != null) {
            val version = capabilities.sdkVersion
            val texts = transactionOptions.appTexts
            val posTexts = transactionOptions.appTitles
            var unsupported: Int
            // Each text check counts once even when both the app texts and the POS titles contain
            // the id.
            if (version < SdkVersionConstants.tipping()) {
                unsupported = if (texts?.contains(120) == true || posTexts?.contains(120) == true) 1 else 0
                if (version < SdkVersionConstants.surcharge()) {
                    val hasText = HasText
                    if (version < SdkVersionConstants.storeCard()) {
                        unsupported = unsupported +
                                (if (texts?.contains(200) == true || posTexts?.contains(200) == true) 1 else 0) +
                                (if (!hasText(texts?.get(100, null)) && !hasText(posTexts?.get(100, null))) 0 else 1)
                    }
                    unsupported += if (texts?.contains(110) == true || posTexts?.contains(110) == true) 1 else 0
                }
            } else {
                // From the tipping version on, any id missing from the supported localised text
                // ids in either map adds exactly one, however many ids are missing.
                val supportedLocalisedTextIds = capabilities.supportedLocalisedTextIds
                unsupported =
                    if ((texts == null || texts.ids().isEmpty() || supportedLocalisedTextIds.containsAll(texts.ids())) &&
                        (posTexts == null || posTexts.ids().isEmpty() || supportedLocalisedTextIds.containsAll(posTexts.ids()))
                    ) 0 else 1
            }
            // The card holder language is checked only from the language version on; earlier
            // versions ignore it.
            val language =
                if (version >= SdkVersionConstants.language()) transactionOptions.cardHolderLocale.languageOrNull()
                else null
            var count = unsupported +
                    if (language != null && !capabilities.supportedLanguages().contains(language)) 1 else 0
            // Before the application-id version, a set card-selection flag and a non-empty id list
            // each add one.
            if (version < SdkVersionConstants.applicationIds()) {
                count = count + (if (transactionOptions.cardSelection != null) 1 else 0) +
                        (if (transactionOptions.applicationIds.isNotEmpty()) 1 else 0)
            }
            val logger = log
            // The count is only logged, at level 5, and only when positive.
            if (count > 0 && logger.isEnabled(5)) {
                val message: Any? = try {
                    logger.message(
                        "%d unsupported transaction request option(s): %s -> %s",
                        count, version, transactionOptions
                    )
                } catch (e: Throwable) {
                    null
                }
                if (message is LogMessage) {
                    logger.log(5, message)
                } else if (message != null) {
                    logger.print(5, message.toString())
                }
            }
            // From the application-id version on, every configured id must be an AidRecord whose
            // aid the capabilities know. Otherwise failure 320/1035 is returned, and its message
            // lists all configured aids, not only the rejected ones.
            if (version >= SdkVersionConstants.applicationIds()) {
                val applicationIds = transactionOptions.applicationIds
                val unsupportedIds = applicationIds.filterNot { it is AidRecord && capabilities.get(it.aid) != null }
                if (unsupportedIds.isNotEmpty()) {
                    return ClientFailure(
                        code = 320,
                        detailedCode = 1035,
                        severity = 70,
                        message = "unsupported application id(s): " + applicationIds.map { it.aid }
                    )
                }
            }
        }
        // Options without a transaction type, and transaction options that pass, are validated by
        // the superclass.
        return super.validateOptions(options, capabilities)
    }

    /**
     * Maps a message id to the action class it carries; unknown or null ids give null.
     */
    override fun resolveMessageClass(messageId: MessageId?): Class<out TransactionAction<*>>? {
        return when (messageId) {
            MessageIds.loyaltyTransaction() -> LoyaltyTransaction::class.java
            MessageIds.paymentTransaction() -> PaymentTransaction::class.java
            MessageIds.getTransaction() -> GetTransaction::class.java
            MessageIds.refundTransaction() -> RefundTransaction::class.java
            MessageIds.getReceipt() -> GetReceipt::class.java
            MessageIds.getTransactions() -> GetTransactions::class.java
            MessageIds.getBatches() -> GetBatches::class.java
            MessageIds.cancelTransaction() -> CancelTransaction::class.java
            MessageIds.processPendingTransaction() -> ProcessPendingTransaction::class.java

            else -> null
        }
    }

    /**
     * Returns the listed class for an action instance, so a subclass instance maps to the first
     * listed type it matches; other actions give null.
     */
    override fun actionClass(action: TransactionAction<*>): Class<out TransactionAction<*>>? {
        return when (action) {
            is LoyaltyTransaction -> LoyaltyTransaction::class.java
            is PaymentTransaction -> PaymentTransaction::class.java
            is RefundTransaction -> RefundTransaction::class.java
            is GetTransaction -> GetTransaction::class.java
            is GetReceipt -> GetReceipt::class.java
            is GetTransactions -> GetTransactions::class.java
            is GetBatches -> GetBatches::class.java
            is CancelTransaction -> CancelTransaction::class.java
            is ProcessPendingTransaction -> ProcessPendingTransaction::class.java

            else -> null
        }
    }

    /**
     * Returns whether cancellation is allowed, paired with the terminal policy used. Without
     * terminal capabilities the answer is the fallback with no policy. With them, a missing
     * acquirer policy or a null remaining time also falls back. time defaults to the current
     * clock, so callers that omit it must pass fallback by name.
     */
    fun getCancellationPolicy(
        processor: PaymentProcessor,
        transactionDate: Long,
        time: Long = System.currentTimeMillis(),
        fallback: Boolean
    ): Pair<Boolean, CancellationPolicy?> {
        val terminal = client.clientManager.capabilities()?.terminal
        if (terminal != null) {
            val policy = terminal.acquirerTerminal(processor)?.cancellationPolicy
            // The remaining time is evaluated 10 seconds before the given time
            val remainingTime: Long? = policy?.remainingTime(transactionDate, time - 10000L)
            // A remaining time of exactly 0 counts as expired; only a strictly positive value
            // allows cancellation.
            return (if (remainingTime == null) fallback else remainingTime > 0L) to policy
        }
        return fallback to null
    }

    /**
     * Hands the loyalty [token] that [request] awaits as event [id] to [block], together with the
     * event parameter, on the thread of the request; [callbackId] is the callback answering it.
     * False when no token came or the request does not await it.
     */
    private fun onLoyaltyToken(
        request: ManagedRequest,
        id: MessageId,
        token: LoyaltyTokenImpl?,
        callbackId: Int,
        block: (ActionDescriptor.ActionParameter, LoyaltyTokenImpl) -> Unit
    ): Boolean {
        // A missing token is reported as not handled, so handleMessage passes the message to the
        // superclass.
        if (token == null) return false
        // consumeResponse must return an ActionParameter for the token to count as awaited; any
        // other result is treated as not handled.
        val parameter = request.info.consumeResponse(request, id, token) as? ActionDescriptor.ActionParameter ?: return false
        log.log(3, "Loyalty token for callback %d: %s", callbackId, request)
        // true is returned before block runs, because block is only posted to the request's
        // handler.
        resolveHandler(request).post { block(parameter, token) }
        return true
    }

    /**
     * Continues a loyalty transaction after its token arrived. The LoyaltyCallback wraps the
     * caller's callback and the awaited parameter, and the invoker receives the token with card
     * data attached. Unlike dispatchRequest, which passes null, this passes the loyalty callback
     * as dispatchCallback's second argument.
     */
    private fun executeRequest(
        request: ManagedRequest,
        message: Envelope,
        loyaltyToken: LoyaltyTokenImpl,
        param: ActionDescriptor.ActionParameter,
        callback: (ManagedRequest, Envelope, Any?, Any?, Any?, Any?, Boolean) -> Unit
    ) {
        // The loyalty callback is created first because it is passed both to dispatchCallback,
        // which routes a failure of the invoker back through it, and to the invoker.
        val loyaltyResult = LoyaltyCallback(request, message, callback, param)
        // The answer belongs to the token's message, so it goes back to the app as an answer.
        message.requestId?.let(loyaltyResult::acceptResponse)

        dispatchCallback(
            request,
            loyaltyResult,
            LoyaltyCallbackInvoker(request, loyaltyToken, loyaltyResult, message)
        )
    }

    /**
     * Only completed payment, loyalty and pending-processing requests with a known processor can
     * qualify. The request's completion time serves as the transaction date, with no latest
     * preference and a true fallback.
     */
    override fun isCancellable(processed: ProcessedRequest, time: Long): Boolean {
        val id = processed.descriptor().id
        if (id != MessageIds.paymentTransaction() &&
            id != MessageIds.loyaltyTransaction() &&
            id != MessageIds.processPendingTransaction()
        ) {
            return false
        }
        if (processed.state != RequestState.COMPLETED) {
            return false
        }
        val processor = processed.processor ?: return false
        return canCancel(
            processed.transactionRequestId,
            processor,
            processed.completed,
            time,
            null,
            true
        )
    }

    /**
     * Requires a transaction request id and the CANCELLATION privilege, and the policy window must
     * still be open. The policy's latest setting then decides. Null gives true when latest is true
     * and the fallback otherwise. FULL gives latest, or the fallback when latest is null. Any
     * other value gives true.
     */
    fun canCancel(
        transactionRequestId: String?,
        processor: PaymentProcessor,
        transactionDate: Long,
        time: Long,
        latest: Boolean?,
        fallback: Boolean
    ): Boolean {
        if (transactionRequestId == null) return false
        // The privilege check uses the contains operator on the client, before any policy lookup.
        if (Privileges.CANCELLATION !in client) return false

        val cancel = getCancellationPolicy(processor, transactionDate, time, fallback)

        val result = cancel.first
        val policy = cancel.second

        // A closed window rejects the cancellation before the latest rule is consulted.
        if (!result) return false

        return when (policy?.latest) {
            null -> if (latest != true) fallback else true
            ClientCompatibility.FULL -> latest ?: fallback
            else -> true
        }
    }

    /**
     * Builds the descriptor for each action class: argument-slot definitions, query flag, timeouts
     * in milliseconds, awaited events and privilege requirements. Unknown classes give null, which
     * makes invocationOf return null as well.
     */
    override fun findState(
        type: Class<out TransactionAction<*>>,
        internal: Boolean
    ): ActionDescriptor<TransactionAction<*>>? {
        return when (type) {
            // Loyalty waits for both a loyalty token and card data, which handleMessage handles.
            // It has the longest card timeout, 300000 ms with a 30000 ms minimum, and needs the
            // purchase privilege.
            LoyaltyTransaction::class.java -> ActionDescriptor(
                type = type,
                internal = internal,
                id = MessageIds.loyaltyTransaction(),
                query = false,
                first = ActionDescriptor.ActionParameter.first(false),
                second = ActionDescriptor.ActionParameter.second(true),
                third = ActionDescriptor.ActionParameter.third(true, 3, 32),
                fourth = ActionDescriptor.ActionParameter.fourth(
                    true,
                    since = SdkVersionConstants.dcc(),
                    behaviour = strictBehaviour()
                ),
                fifth = ActionDescriptor.ActionParameter.fifth(true, since = SdkVersionConstants.surcharge()),
                sixth = ActionDescriptor.ActionParameter.sixth(true, since = SdkVersionConstants.tipping()),
                seventh = ActionDescriptor.ActionParameter.seventh(
                    true,
                    privilege = Privileges.STORE_CARD,
                    since = SdkVersionConstants.storeCard()
                ),
                timeout = 300000L,
                minTimeout = 30000L,
                events = arrayOf(
                    MessageIds.loyaltyToken() to ActionDescriptor.ActionParameter.event(),
                    MessageIds.cardData() to true
                ),
                privileges = PrivilegeDefaults.single(Privileges.PURCHASE)
            )
            // Payment shares the loyalty slot layout but awaits only card data. It times out after
            // 240000 ms (minimum 20000 ms) and combines the purchase and late-amount purchase
            // privileges.
            PaymentTransaction::class.java -> ActionDescriptor(
                type = type,
                internal = internal,
                id = MessageIds.paymentTransaction(),
                query = false,
                first = ActionDescriptor.ActionParameter.first(true),
                second = ActionDescriptor.ActionParameter.second(true),
                third = ActionDescriptor.ActionParameter.third(true, 3, 32),
                fourth = ActionDescriptor.ActionParameter.fourth(
                    true,
                    since = SdkVersionConstants.dcc(),
                    behaviour = strictBehaviour()
                ),
                fifth = ActionDescriptor.ActionParameter.fifth(true, since = SdkVersionConstants.surcharge()),
                sixth = ActionDescriptor.ActionParameter.sixth(true, since = SdkVersionConstants.tipping()),
                seventh = ActionDescriptor.ActionParameter.seventh(
                    true,
                    privilege = Privileges.STORE_CARD,
                    since = SdkVersionConstants.storeCard()
                ),
                timeout = 240000L,
                minTimeout = 20000L,
                events = arrayOf(MessageIds.cardData() to true),
                privileges = PrivilegeDefaults.combined(
                    Privileges.PURCHASE,
                    Privileges.PURCHASE_LATE_AMOUNT
                ),
                prepare = CardTransactionDefaults
            )
            // Refund defines only the first four slots, matching the four arguments invocationOf
            // builds, with a 180000 ms timeout.
            RefundTransaction::class.java -> ActionDescriptor(
                type = type,
                internal = internal,
                id = MessageIds.refundTransaction(),
                query = false,
                first = ActionDescriptor.ActionParameter.first(true),
                second = ActionDescriptor.ActionParameter.second(true),
                third = ActionDescriptor.ActionParameter.third(true, 3, 32),
                fourth = ActionDescriptor.ActionParameter.fourth(
                    true,
                    since = SdkVersionConstants.dcc(),
                    behaviour = strictBehaviour()
                ),
                timeout = 180000L,
                minTimeout = 20000L,
                events = arrayOf(MessageIds.cardData() to true),
                privileges = PrivilegeDefaults.combined(
                    Privileges.REFUND,
                    Privileges.REFUND_LATE_AMOUNT
                ),
                prepare = CardTransactionDefaults
            )
            // Single-transaction queries take one slot and time out after 35000 ms. Either
            // get-transactions privilege is enough.
            GetTransaction::class.java -> ActionDescriptor(
                type = type,
                internal = internal,
                id = MessageIds.getTransaction(),
                query = true,
                first = ActionDescriptor.ActionParameter.first(false, 5),
                fetch = ActionDescriptor.BooleanParameters.of(true),
                timeout = 35000L,
                privileges = PrivilegeDefaults.either(
                    Privileges.GET_TRANSACTIONS,
                    Privileges.GET_TRANSACTIONS_REMOTE
                )
            )
            GetReceipt::class.java -> ActionDescriptor(
                type = type,
                internal = internal,
                id = MessageIds.getReceipt(),
                query = true,
                first = ActionDescriptor.ActionParameter.first(false, 5),
                fetch = ActionDescriptor.BooleanParameters.of(true),
                timeout = 35000L,
                privileges = PrivilegeDefaults.either(
                    Privileges.GET_TRANSACTIONS,
                    Privileges.GET_TRANSACTIONS_REMOTE
                ),
                finish = ReceiptDefaults
            )
            // The list query takes three slots, runs prepare and finish hooks, allows 60000 ms and
            // combines both get-transactions privileges.
            GetTransactions::class.java -> ActionDescriptor(
                type = type,
                internal = internal,
                id = MessageIds.getTransactions(),
                query = true,
                first = ActionDescriptor.ActionParameter.first(true),
                second = ActionDescriptor.ActionParameter.second(true, 2),
                third = ActionDescriptor.ActionParameter.third(true),
                fetch = ActionDescriptor.BooleanParameters.of(true, true),
                timeout = 60000L,
                privileges = PrivilegeDefaults.combined(
                    Privileges.GET_TRANSACTIONS,
                    Privileges.GET_TRANSACTIONS_REMOTE
                ),
                prepare = GetTransactionsDefaults,
                finish = GetTransactionsDefaults2
            )
            GetBatches::class.java -> ActionDescriptor(
                type = type,
                internal = internal,
                id = MessageIds.getBatches(),
                query = true,
                fetch = ActionDescriptor.BooleanParameters.of(true, true),
                timeout = 35000L,
                privileges = PrivilegeDefaults.either(
                    Privileges.GET_TRANSACTIONS,
                    Privileges.GET_TRANSACTIONS_REMOTE
                )
            )
            // Cancellation sets no timeout and needs only the cancellation privilege.
            CancelTransaction::class.java -> ActionDescriptor(
                type = type,
                internal = internal,
                id = MessageIds.cancelTransaction(),
                query = false,
                first = ActionDescriptor.ActionParameter.first(false, 5),
                timeout = null,
                privileges = PrivilegeDefaults.single(Privileges.CANCELLATION),
                finish = CancelDefaults
            )
            // Pending processing expects an empty result and awaits card data. It requires remote
            // transaction access together with either the purchase or the refund privilege.
            ProcessPendingTransaction::class.java -> ActionDescriptor(
                type = type,
                internal = internal,
                id = MessageIds.processPendingTransaction(),
                query = false,
                emptyResult = true,
                first = ActionDescriptor.ActionParameter.first(true, 5),
                fetch = ActionDescriptor.BooleanParameters.of(true),
                timeout = 240000L,
                minTimeout = 20000L,
                events = arrayOf(MessageIds.cardData() to true),
                privileges = PrivilegeDefaults.both(
                    Privileges.GET_TRANSACTIONS_REMOTE,
                    PrivilegeDefaults.either(
                        Privileges.PURCHASE,
                        Privileges.REFUND
                    )
                )
            )
            else -> null
        }
    }

    /**
     * Supported locales fall back to an empty set when no capabilities are known yet.
     */
    override fun createOptions(requestId: RequestId): TransactionRequestOptionsImpl {
        val application = client.clientOptions.application
        val supportedLocales = client.clientManager.capabilities()?.supportedLocales ?: emptySet()
        val defaultPosLocale = client.clientOptions.defaultPosLocale
        val logger = log
        return TransactionRequestOptionsImpl(application, supportedLocales, defaultPosLocale, requestId, logger)
    }

    /**
     * Handles card-data events for card transactions and loyalty-token events for loyalty
     * transactions. Everything else, including events these branches decline, goes to the
     * superclass.
     */
    @WorkerThread
    override fun handleMessage(
        request: ManagedRequest,
        message: Envelope,
        data: Any?,
        callback: (ManagedRequest, Envelope, Any?, Any?, Any?, Any?, Boolean) -> Unit
    ): Boolean? {
        val id = message.id
        val handled: Boolean
        if (request.action is CardTransactionAction<*> && id == MessageIds.cardData()) {
            // The delay since the card tap is logged at level 3 only when a tap was recorded and
            // the delay is positive.
            val elapsed = request.cardTapped?.let { System.currentTimeMillis() - it.time }
            val logger = log
            if (elapsed != null && elapsed > 0L && logger.isEnabled(3)) {
                val logMessage: Any? = try {
                    logger.message("Card data available %dms after card tap: %s", elapsed, data)
                } catch (e: Throwable) {
                    null
                }
                if (logMessage is LogMessage) {
                    logger.log(3, logMessage)
                } else if (logMessage != null) {
                    logger.print(3, logMessage.toString())
                }
            }
            // consumeResponse must return exactly true. The card details are stored in
            // pendingStore under this message id before dispatchRequest runs, and the callback is
            // then told the event was handled.
            if (request.info.consumeResponse(request, id, data) == true) {
                dispatchRequest(request, (data as CardDetails).also { request.info.pendingStore[id] = it })
                callback(request, message, true, null, null, null, false)
                handled = true
            } else {
                handled = false
            }
        } else if (request.action is LoyaltyTransaction && id == MessageIds.loyaltyToken()) {
            // Callback id 200 is used in the log. The token gets the card details stored in
            // pendingStore under MessageIds.CARD attached, which may be null.
            handled = onLoyaltyToken(request, id, data as? LoyaltyTokenImpl, 200) { parameter, token ->
                executeRequest(
                    request,
                    message,
                    token.attachCardData(request.info.pendingStore[MessageIds.CARD] as CardDetails?),
                    parameter,
                    callback
                )
            }
        } else {
            handled = false
        }
        // A handled event stops here; otherwise the superclass gets the same message, data and
        // callback.
        if (handled) {
            return true
        }
        return super.handleMessage(request, message, data, callback)
    }

    /**
     * Returns the transaction's request id when it can be cancelled, otherwise null. Refunds in a
     * final state never qualify, and neither does any final state other than COMPLETED. A
     * completed payment or a non-final transaction goes on to canCancel.
     */
    override fun cancellable(transaction: Transaction, latest: Boolean, time: Long, fallback: Boolean): String? {
        if (transaction.type == TransactionTypes.REFUND && transaction.state.final) {
            return null
        }
        if (transaction.state.final && transaction.state != TransactionStates.COMPLETED) {
            return null
        }
        val processor = transaction.processor ?: return null
        val requestId = transaction.requestId ?: return null
        if (canCancel(requestId, processor, transaction.date, time, latest, fallback)) {
            return requestId
        }
        return null
    }

    /**
     * Assumes the request was created with transaction options; any other options type makes the
     * cast throw.
     */
    override fun options(request: Request): TransactionRequestOptions {
        return request.options as TransactionRequestOptions
    }

    /**
     * invocationOf uses this for a CancelTransaction without an id. Unlike canCancel, it does not
     * check the cancellation privilege or the policy's latest rule.
     */
    fun latestCancellableRequestId(): String? {
        // Only the latest record matched by the filter is checked (records are kept oldest first).
        // If it is outside its window, null is returned even when other records match. The current
        // time and a true fallback are used.
        val record = select(CancellableRecordFilter).lastOrNull()?.let(::ProcessedRequest)
        if (record != null) {
            val requestId = record.transactionRequestId
            // Both the transaction request id and the processor must be known; otherwise the
            // record is not cancellable.
            val processor = record.processor
            if (requestId != null && processor != null &&
                getCancellationPolicy(processor, record.completed, fallback = true).first
            ) {
                return requestId
            }
        }
        // Null also covers an empty selection.
        return null
    }
}
