/*
 * Shows a client requesting payment, refund, cancellation and loyalty transactions and then trying
 * to abort each one. Each Client extension builds an anonymous transaction handler and passes it
 * to transactionManager.requestFor. In the callback, a Logger extension logs the request id, hands
 * an abort task to SamplesUtil.randomDelay for payments, refunds and cancellations, and then calls
 * request.process(). Loyalty payments schedule no task and instead try the abort from onAmount
 * when the token arrives. All handlers log through the client's logger, made the receiver by
 * log.run, and turn the outcome into a log line.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.meta.callback.AmountCallbacks
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.RefundTransaction

import kotlin.jvm.JvmStatic

object AbortProcessTransactionSamples {

    /**
     * <p>Requests a payment and schedules an abort of it after a random delay based on [maxWaitBeforeAbort].
     *
     * @param amount Amount to pay.
     */
    @JvmStatic
    fun Client.abortPaymentTransactionSample(
        amount: Amount,
        maxWaitBeforeAbort: Long = 5 * 1000L,
        quick: Boolean = true
    ) = log.run {
        // Also implementing RequestHandlerOnAbort adds the onAbort override below, so the outcome
        // of the scheduled abort gets its own log line.
        val payment: PaymentTransaction = object : PaymentTransaction, RequestHandlerOnAbort {

            // Kotlin resolves a local parameter before a member, so this initializer reads the
            // function's amount argument rather than the property itself.
            override val amount: Amount = amount

            /**
             * <p>Logs whether the abort of the payment was granted.
             */
            override fun onAbort(
                request: Request,
                aborted: RequestHandlerOnAbort.Aborted,
                failure: Failure?,
                awaitedResponse: Action.Callback<*>?
            ) {
                // GRANTED_QUICK and GRANTED log the failure that came with the grant, which may be
                // null; every other value is logged as not granted, without the failure.
                when (aborted) {
                    RequestHandlerOnAbort.Aborted.GRANTED_QUICK -> invoke("Quick abort granted for request for payment: %s -> %s", request, failure)
                    RequestHandlerOnAbort.Aborted.GRANTED -> invoke("Abort granted for request for payment: %s -> %s", request, failure)
                    else -> invoke("Abort not granted for request for payment: %s", request)
                }
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                // Branches are tried in order. The null check comes first, so later branches can
                // use request as non-null. The code checks come before abortAttempted, so a code
                // 800 failure after an abort attempt is logged as aborted by the POS app, not as
                // an unsuccessful attempt.
                val message = when {
                    request == null -> "Could not get request id for payment"
                    failure.code == 800 -> "Payment aborted by POS app: ${request.aborted}"
                    failure.code == 1100 -> "Payment cancelled in Renbeza app"
                    request.abortAttempted != null -> "Could not process payment, abort attempt unsuccessful"
                    else -> "Could not process payment"
                }
                // Uses the logger overload that takes the exception from
                // failure.asFailureException(request) first. The format prints code and
                // detailedCode as decimals joined by a slash, and prints no transaction when the
                // failure carries no Transaction.
                invoke(failure.asFailureException(request), "%s: %s -> %d/%d - %s: %s", message, failure.requestId, failure.code, failure.detailedCode, failure.message, failure[Transaction::class.java] ?: "no transaction")
            }

            override fun onSuccess(request: Request, result: Transaction) {
                val message = when {
                    // A non-null abortAttempted on success means an abort was tried but the
                    // payment still completed, so the line reports the attempt as unsuccessful.
                    request.abortAttempted != null -> "Processed payment, abort attempt unsuccessful: %s -> %s"
                    else -> "Processed payment: %s -> %s"
                }
                // Both message forms take two arguments: the result's state, then the whole
                // result.
                invoke(message, result.state, result)
            }
        }

        // The lambda receives the Request for this payment. Because it runs inside log.run, the
        // logger is the implicit receiver that the Logger extension processPaymentRequest needs.
        transactionManager.requestFor(payment) {
            processPaymentRequest(payment, maxWaitBeforeAbort, quick, it)
        }
    }

    /**
     * The transaction is typed Any here because it is only formatted into the log line.
     */
    @JvmStatic
    fun Logger.processPaymentRequest(
        whenPaymentTransaction: Any,
        maxWaitBeforeAbort: Long,
        quickAbort: Boolean,
        request: Request
    ) {
        invoke("Got request id for payment: %s -> %s", request.id, whenPaymentTransaction)
        // The abort task is handed to SamplesUtil.randomDelay, together with the bound
        // maxWaitBeforeAbort, before request.process() is called. The task also gets the quick
        // flag and this logger.
        SamplesUtil.randomDelay(maxWaitBeforeAbort, PaymentAbortTask(request, quickAbort, this))
        request.process()
    }


    /**
     * <p>Requests a refund and schedules an abort of it after a random delay based on [maxWaitBeforeAbort].
     *
     * @param amount Amount to refund.
     */
    @JvmStatic
    fun Client.abortRefundTransactionSample(
        amount: Amount,
        maxWaitBeforeAbort: Long = 5 * 1000L,
        quick: Boolean = true
    ) = log.run {
        // This handler adds no RequestHandlerOnAbort and overrides no onAbort, so in this sample a
        // refund's abort outcome is visible only through the onFailure and onSuccess messages.
        val refund: RefundTransaction = object : RefundTransaction {

            override val amount: Amount = amount

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = when {
                    request == null -> "Could not get request id for refund"
                    // As for payments, request.aborted is appended so the log shows the abort
                    // state the request recorded.
                    failure.code == 800 -> "Refund aborted by POS app: ${request.aborted}"
                    failure.code == 1100 -> "Refund cancelled in Renbeza app"
                    request.abortAttempted != null -> "Could not process refund, abort attempt unsuccessful"
                    else -> "Could not process refund"
                }
                invoke(failure.asFailureException(request), "%s: %s -> %d/%d - %s: %s", message, failure.requestId, failure.code, failure.detailedCode, failure.message, failure[Transaction::class.java] ?: "no transaction")
            }

            override fun onSuccess(request: Request, result: Transaction) {
                val message = when {
                    // Here a non-null abortAttempted means the refund completed despite the abort
                    // attempt.
                    request.abortAttempted != null -> "Processed refund, abort attempt unsuccessful: %s -> %s"
                    else -> "Processed refund: %s -> %s"
                }
                invoke(message, result.state, result)
            }
        }

        // Same flow as for payments: the refund handler and the Request given to the lambda go to
        // the Logger extension, along with the delay bound and quick flag.
        transactionManager.requestFor(refund) {
            processRefundRequest(refund, maxWaitBeforeAbort, quick, it)
        }
    }

    @JvmStatic
    fun Logger.processRefundRequest(
        whenRefundTransaction: Any,
        maxWaitBeforeAbort: Long,
        quickAbort: Boolean,
        request: Request
    ) {
        invoke("Got request id for refund: %s -> %s", request.id, whenRefundTransaction)
        // The task is built from the request, the quick flag and this logger, and is handed off
        // before processing starts.
        SamplesUtil.randomDelay(maxWaitBeforeAbort, RefundAbortTask(request, quickAbort, this))
        request.process()
    }


    /**
     * <p>Requests a cancellation and schedules an abort of it after a random delay based on [maxWaitBeforeAbort].
     *
     * @param requestId Cancellation request id.
     */
    @JvmStatic
    fun Client.abortCancelTransactionSample(
        requestId: String? = null,
        maxWaitBeforeAbort: Long = 5 * 1000L
    ) = log.run {
        // Cancellations carry a request id instead of an amount, and take no quick flag.
        val cancellation: CancelTransaction = object : CancelTransaction {

            // A null requestId, the default, is passed through unchanged, and the same local-first
            // name resolution applies as for amount.
            override val requestId: String? = requestId

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = when {
                    request == null -> "Could not get request id for cancellation"
                    // Unlike the other handlers, this message does not append request.aborted.
                    failure.code == 800 -> "Cancellation aborted by POS app"
                    // For cancellations, 900 rather than 1100 is treated as cancelled in the
                    // Renbeza app.
                    failure.code == 900 -> "Cancellation cancelled in Renbeza app"
                    request.abortAttempted != null -> "Could not process cancellation, abort attempt unsuccessful"
                    else -> "Could not process cancellation"
                }
                invoke(failure.asFailureException(request), "%s: %s -> %d/%d - %s: %s", message, failure.requestId, failure.code, failure.detailedCode, failure.message, failure[Transaction::class.java] ?: "no transaction")
            }

            override fun onSuccess(request: Request, result: Transaction) {
                val message = when {
                    request.abortAttempted != null -> "Processed cancellation, abort attempt unsuccessful: %s -> %s"
                    else -> "Processed cancellation: %s -> %s"
                }
                invoke(message, result.state, result)
            }
        }

        transactionManager.requestFor(cancellation) {
            // No quick flag exists for cancellations, so none is passed on.
            processCancellationRequest(cancellation, maxWaitBeforeAbort, it)
        }
    }

    @JvmStatic
    fun Logger.processCancellationRequest(
        whenCancelTransaction: Any,
        maxWaitBeforeAbort: Long,
        request: Request
    ) {
        invoke("Got request id for cancellation: %s -> %s", request.id, whenCancelTransaction)
        // CancellationAbortTask gets only the request and the logger.
        SamplesUtil.randomDelay(maxWaitBeforeAbort, CancellationAbortTask(request, this))
        request.process()
    }


    /**
     * <p>Requests a loyalty payment and, if [abortAllowed], attempts to abort it when the loyalty token arrives.
     *
     * @param amount Amount to pay using loyalty.
     */
    @JvmStatic
    fun Client.abortLoyaltyTransactionSample(
        amount: Amount,
        abortAllowed: Boolean = true,
        quickAbort: Boolean = abortAllowed
    ) = log.run {
        // Implements RequestHandlerOnAbort like the payment handler, but the abort is tried from
        // onAmount rather than from a timer.
        val loyaltyPayment: LoyaltyTransaction = object : LoyaltyTransaction, RequestHandlerOnAbort {

            override val amount: Amount = amount

            // The loyalty token is marked @ShortLived and is only logged here, within this call.
            override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
                invoke("Incoming loyalty token: %s -> %s", request, loyaltyToken)
                // If abortAllowed is false, the short-circuit skips response.abort and goes
                // straight to the reply. If abort returns false, the failed attempt is logged and
                // then the reply is sent. If abort returns true, no reply is sent and the code
                // waits for the Renbeza answer. The values 42 and POS app abort are passed as
                // given.
                if (!abortAllowed || !response.abort(request, 42, "POS app abort", quickAbort)) {
                    if (abortAllowed) invoke("Cannot abort loyalty payment: %s", request)
                    // AmountCallbacks.respond gets 2, the amount, the awaited response and the
                    // request, so the amount callback is answered whenever no abort was started.
                    AmountCallbacks.respond(2, amount, response, request)
                } else invoke("Loyalty payment abort attempted, waiting for Renbeza reply: %s", request)
            }

            /**
             * <p>Logs whether the abort of the loyalty payment was granted.
             */
            override fun onAbort(
                request: Request,
                aborted: RequestHandlerOnAbort.Aborted,
                failure: Failure?,
                awaitedResponse: Action.Callback<*>?
            ) {
                when (aborted) {
                    // Same mapping as for payments: both granted values log the failure, and any
                    // other value logs not granted.
                    RequestHandlerOnAbort.Aborted.GRANTED_QUICK -> invoke("Quick abort granted for request for loyalty payment: %s -> %s", request, failure)
                    RequestHandlerOnAbort.Aborted.GRANTED -> invoke("Abort granted for request for loyalty payment: %s -> %s", request, failure)
                    else -> invoke("Abort not granted for request for loyalty payment: %s", request)
                }
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = when {
                    request == null -> "Could not get request id for loyalty payment"
                    // Code 1100 is checked after 800, so a failure matching neither falls through
                    // to the abortAttempted check.
                    failure.code == 800 -> "Loyalty payment aborted by POS app: ${request.aborted}"
                    failure.code == 1100 -> "Loyalty payment cancelled in Renbeza app"
                    request.abortAttempted != null -> "Could not process loyalty payment, abort attempt unsuccessful"
                    else -> "Could not process loyalty payment"
                }
                invoke(failure.asFailureException(request), "%s: %s -> %d/%d - %s: %s", message, failure.requestId, failure.code, failure.detailedCode, failure.message, failure[Transaction::class.java] ?: "no transaction")
            }

            override fun onSuccess(request: Request, result: Transaction) {
                val message = when {
                    // A non-null abortAttempted here means the loyalty payment completed even
                    // though onAmount started an abort.
                    request.abortAttempted != null -> "Processed loyalty payment, abort attempt unsuccessful: %s -> %s"
                    else -> "Processed loyalty payment: %s -> %s"
                }
                invoke(message, result.state, result)
            }
        }

        // Only the handler and the Request are passed; no delay bound or quick flag is needed,
        // because onAmount decides the abort.
        transactionManager.requestFor(loyaltyPayment) {
            processLoyaltyPaymentRequest(loyaltyPayment, it)
        }
    }

    /**
     * Unlike the other process helpers, this one schedules no abort task and calls
     * request.process() right after logging the request id.
     */
    @JvmStatic
    fun Logger.processLoyaltyPaymentRequest(
        whenLoyaltyTransaction: Any,
        request: Request
    ) {
        invoke("Got request id for loyalty payment: %s -> %s", request.id, whenLoyaltyTransaction)
        request.process()
    }

}
