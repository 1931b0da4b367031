/*
 * Runs card transactions and their cancellation, each through the private request helper: it asks
 * the client's transaction manager for a request for an action, logs the id it got, lets an
 * optional hook set request options, then calls process on it. Each public sample builds its
 * action as an object expression whose callbacks only format and log what arrives: results,
 * failures with codes mapped to texts, card data, processing updates or early results. The options
 * hook always runs before process, so every option it sets is in place when processing starts.
 * Each sample returns the Boolean from requestFor unchanged.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.domain.amountAdded
import io.renbeza.client.domain.amountSubtotal
import io.renbeza.client.domain.amountSurcharge
import io.renbeza.client.domain.amountTip
import io.renbeza.client.domain.amountWithoutSurcharge
import io.renbeza.client.domain.amountWithoutTip
import io.renbeza.client.domain.linked
import io.renbeza.client.sinceLastUpdate
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.StoreCard
import io.renbeza.client.transaction.Tipping
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.transaction.TransactionRequestOptions
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Samples of card transactions and of their cancellation. Each requests its action from the
 * transaction manager of the client, logs the request obtained, processes it, and reports the
 * outcome through the log of the client. Each returns the Boolean of the request.
 */
object ProcessTransactionSamples {

    /**
     * Requests [action], then lets [onRequest] set the options of the request before it is
     * processed.
     */
    private fun request(client: Client, action: TransactionAction<*>, requestCode: Long?, onRequest: ((Request) -> Unit)? = null): Boolean {
        // The log is read once here and captured by the callback below, so the lambda uses this
        // instance even if it runs later.
        val log = client.log
        // The trailing lambda receives the request created for the action; logging, the options
        // hook and process all happen inside it, in that order.
        return client.transactionManager.requestFor(action, requestCode) { request ->
            log("Got request id: (%s, %s) -> %s", request.id, requestCode ?: "no code", action)
            // The hook runs before process, so option changes such as receipt, locale, timeout or
            // supportability are set while the request is still unprocessed; without a hook this
            // step is skipped.
            onRequest?.invoke(request)
            // Processing starts here; its outcome reaches only the callbacks of the action object,
            // not the return value of this helper.
            request.process()
        }
    }

    /** "with", "without" or, for null, "default", for log texts. */
    private fun choiceOf(choice: Boolean?) = when (choice) {
        // For example choiceOf(true) gives "with", so a log reads "payment with surcharge".
        true -> "with"
        false -> "without"
        // Null means the action leaves the choice to its default, which logs show as "default".
        null -> "default"
    }

    /**
     * Requests a payment of [amount] whose transaction comes with its receipt, rendered in this
     * app in the card holder locale.
     */
    @JvmStatic
    @JvmOverloads
    fun paymentTransactionWithReceiptSample(client: Client, amount: Amount, scheme: Scheme? = null, requestCode: Long? = null): Boolean {
        // The action object is built by PaymentTransactionWithReceiptSamplePayment, taking the
        // client's log for its own reporting; scheme may be null.
        val payment = PaymentTransactionWithReceiptSamplePayment(amount, scheme, client.log)
        // The hook casts the options to TransactionRequestOptions before setting the receipt tier
        // to Tier.LOCAL; the cast throws ClassCastException for options of any other type.
        return request(client, payment, requestCode) { request ->
            (request.options as TransactionRequestOptions).receipt = Tier.LOCAL
        }
    }

    /**
     * Cancels the transaction of [requestId], or the latest one when null, with the receipt texts
     * in [locale] if given.
     */
    @JvmStatic
    @JvmOverloads
    fun cancelTransactionSample(client: Client, requestId: String?, locale: Locale? = null, requestCode: Long? = null): Boolean {
        val log = client.log
        val cancellation = object : CancelTransaction {

            // The given id is passed through unchanged, null included.
            override val requestId: String? = requestId

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                // With no request there is nothing to name, so only the failure fills the single
                // %s; otherwise the request text is built into the format string and the failure
                // fills the trailing %s.
                val err = if (request == null) "Could not get request id for cancellation: %s" else "Could not cancel transaction: $request -> %s"
                log(failure.asFailureException(request), err, failure)
            }

            override fun onSuccess(request: Request, result: Transaction) {
                // Logs the state of the resulting transaction before the transaction itself.
                log("Cancelled transaction: %s -> %s: %s", request, result.state, result)
            }
        }
        // The locale is set only when one was given, so a null locale leaves the option as the
        // request already had it.
        return request(client, cancellation, requestCode) { request ->
            if (locale != null) (request.options as TransactionRequestOptions).cardHolderLocale = locale
        }
    }

    /**
     * Requests a payment that asks to store the card used.
     * Payment that asks to store the card. Failures are logged with a code-specific reason, and on
     * success the card token is logged when one was returned.
     */
    @JvmStatic
    @JvmOverloads
    fun paymentTransactionWithStoreCardSample(client: Client, amount: Amount, storeCard: StoreCard?, requestCode: Long? = null): Boolean {
        val logger = client.log
        // Only presence matters here: any non-null StoreCard gives "with".
        val label = if (storeCard != null) "with" else "without"
        val payment = object : PaymentTransaction {

            override val amount: Amount = amount
            override val storeCard: StoreCard? = storeCard

            override fun onFailure(manager: Manager<*>, invocation: Request?, failure: Failure) {

                // Falls back to "default" both when there is no request and when its options are
                // null.
                val compatibility = invocation?.options?.compatibility ?: "default"
                // Both branches have two %s placeholders, filled below by label and failure, in
                // that order.
                val err = if (invocation == null) "Could not get request id for payment %s store card: %s" else {

                    // Maps four known failure codes to fixed texts; every other code uses
                    // failure.message.
                    val errMsg = when (failure.code) {

                        // For example a failure with code 1510 logs "failure: 1510 -> store card
                        // manually cancelled by end-user".
                        1510 -> "store card manually cancelled by end-user"
                        300 -> "missing privilege(s)"

                        1500 -> "card not supported by payment service provider"
                        1550 -> "payment service provider failed to store the card"

                        else -> failure.message
                    }

                    "Could not process payment %s store card with ${compatibility} compatibility, failure: ${failure.code} -> $errMsg; $invocation -> %s"
                }

                // The exception comes from the failure together with the request, which may be
                // null here.
                logger(failure.asFailureException(invocation), err, label, failure)

            }

            override fun onSuccess(invocation: Request, transaction: Transaction) {

                // Unlike in onFailure, options is used without a null check.
                val compatibility = invocation.options.compatibility

                val cardToken = transaction.cardToken
                // cardStored is logged next to the token, so a result with no token still shows
                // it.
                val cardStored = transaction.cardStored

                logger(
                    "Processed payment %s store card with %s compatibility: %s -> (%s, %s) = %s",
                    label, compatibility, invocation, cardToken, cardStored, transaction
                )

                // Token details are logged only when the transaction carries a card token.
                if (cardToken != null)  {

                    // Destructured with the component1 and component2 functions imported from the
                    // domain package.
                    val (token, provider) = cardToken

                    logger("Card token: %s", token)
                    logger("Provider:   %s", provider)

                }

            }
        }
        return request(client, payment, requestCode)
    }

    /**
     * Requests a payment with an optional surcharge.
     * Payment with an optional surcharge. On success the amount is broken down into its parts.
     */
    @JvmStatic
    @JvmOverloads
    fun paymentTransactionWithSurchargeSample(client: Client, amount: Amount, surcharge: Boolean?, requestCode: Long? = null): Boolean {
        val logger = client.log
        // Here a null surcharge logs as "default", unlike the store card sample, which only knows
        // "with" and "without".
        val label = choiceOf(surcharge)
        val payment = object : PaymentTransaction {

            override val amount: Amount = amount
            override val surcharge: Boolean? = surcharge

            override fun onFailure(manager: Manager<*>, invocation: Request?, failure: Failure) {

                val compatibility = invocation?.options?.compatibility ?: "default"

                // The label is built into the format string itself, so only one %s remains, for
                // the failure; this is why the call below passes just failure.
                val err = if (invocation == null) "Could not get request id for payment $label surcharge: %s" else {

                    val errMsg = when (failure.code) {

                        // Only code 1610 has its own text; others use failure.message.
                        1610 -> "surcharge not confirmed"
                        else -> failure.message

                    }

                    "Could not process payment $label surcharge and $compatibility compatibility, failure: ${failure.code} -> $errMsg; $invocation -> %s"
                }

                logger(failure.asFailureException(invocation), err, failure)

            }

            override fun onSuccess(invocation: Request, transaction: Transaction) {

                val compatibility = invocation.options.compatibility

                // The amount without surcharge is held in bonus and logged under that label below.
                val bonus = transaction.amountWithoutSurcharge
                val surcharge = transaction.amountSurcharge

                // The tuple shows the surcharge first, then the amount without it.
                logger("Processed payment %s surcharge and %s compatibility: %s -> (%s, %s) = %s", label, compatibility, invocation, surcharge, bonus, transaction)
                logger("- Amount without surcharge:    %s", bonus)
                logger("- Surcharge amount:            %s", surcharge)
                // transaction.surcharge is logged raw, next to the amountSurcharge value from the
                // line before.
                logger("- Surcharge in the minor unit: %s", transaction.surcharge)
                logger("- Final amount:                %s", transaction.amount)

            }
        }
        return request(client, payment, requestCode)
    }

    /**
     * Requests a payment whose result comes early, while the Renbeza app switches back to this app
     * after [switchBackTimeout] milliseconds.
     */
    @JvmStatic
    @JvmOverloads
    fun paymentTransactionWithSwitchBackTimeoutAndEarlyResultSample(client: Client, amount: Amount, switchBackTimeout: Long, requestCode: Long? = null): Boolean {
        val logger = client.log
        val payment = object : PaymentTransaction {

            override val amount: Amount = amount

            // Set to true together with the onResult override below, which logs what arrives
            // before the final result.
            override val earlyResult: Boolean = true

            override fun onSuccess(invocation: Request, transaction: Transaction) {
                logger("Processed payment: %s -> %s: %s -> %s", invocation, transaction.store, transaction.amount, transaction)
            }

            override fun onResult(invocation: Request, result: Transaction?, failure: Failure?) {

                // Either part may be null; each missing part is logged by a placeholder text.
                logger("Payment processing early result: %s -> (%s, %s)", invocation, result ?: "no result", failure ?: "no failure")

                val receipt = result?.receipt

                // The receipt is only printed when a result arrived and carries one.
                if (receipt != null) {

                    printReceipt(receipt)

                }

            }

            // hint: pretend we are printing on a receipt printer
            fun printReceipt(receipt: Receipt) {
                // Printing is simulated by two log lines: a header and the formatted receipt.
                logger("PRINT RECEIPT IN BACKGROUND")
                logger(receipt.format())
            }

            override fun onFailure(manager: Manager<*>, invocation: Request?, failure: Failure) {
                val err = if (invocation == null) "Could not get request id for payment: %s" else "Could not process payment: $invocation -> %s"
                logger(failure.asFailureException(invocation), err, failure)
            }
        }
        // The timeout in milliseconds is written onto the request options before processing
        // starts.
        return request(client, payment, requestCode) { request ->
            request.options.switchBackTimeout = switchBackTimeout
        }
    }

    /**
     * Requests a payment with optional tipping.
     * Payment with optional tipping. On success every derived amount is logged next to the final
     * amount.
     */
    @JvmStatic
    @JvmOverloads
    fun paymentTransactionWithTippingSample(client: Client, amount: Amount, tipping: Tipping?, requestCode: Long? = null): Boolean {
        val logger = client.log
        // As with store card, only whether tipping is null decides the label.
        val label = if (tipping != null) "with" else "without"
        val payment = object : PaymentTransaction {

            override val amount: Amount = amount
            override val tipping: Tipping? = tipping

            override fun onFailure(manager: Manager<*>, invocation: Request?, failure: Failure) {

                val compatibility = invocation?.options?.compatibility ?: "default"

                val err = if (invocation == null) "Could not get request id for payment %s tipping: %s" else {

                    // Only the else branch exists, so the text is always failure.message whatever
                    // the code.
                    val errMsg = when (failure.code) {

                        // hint: any case switching here

                        else -> failure.message
                    }

                    "Could not process payment %s tipping with and $compatibility compatibility, failure: ${failure.code} -> $errMsg; $invocation -> %s"
                }

                // Both format strings take label then failure, as the store card sample does.
                logger(failure.asFailureException(invocation), err, label, failure)

            }

            override fun onSuccess(invocation: Request, transaction: Transaction) {

                val compatibility = invocation.options.compatibility

                logger("Processed payment %s tipping and %s compatibility: %s -> (%s, %s) = %s", label, compatibility, invocation, transaction.amountTip, transaction.amountWithoutTip, transaction)

                // Inside this lambda amount names the tip amount destructured from the tip,
                // shadowing the sample's amount parameter; nothing is logged for a transaction
                // without a tip.
                transaction.tip?.let { (amount, employee) ->
                    logger("- Tip:                %s", amount)
                    logger("- Employee:           %s", employee)
                }

                // These five lines log the tip breakdown for every successful transaction, with or
                // without tipping.
                logger("- Amount tip:         %s", transaction.amountTip)
                logger("- Amount without tip: %s", transaction.amountWithoutTip)
                logger("- Amount added:       %s", transaction.amountAdded)
                logger("- Amount subtotal:    %s", transaction.amountSubtotal)
                logger("- Amount final:       %s", transaction.amount)

            }
        }
        return request(client, payment, requestCode)
    }

    /**
     * Processes the pending transaction of [requestId], or the first pending one.
     */
    @JvmStatic
    @JvmOverloads
    fun processPendingTransactionSample(client: Client, requestId: String? = null, requestCode: Long? = null): Boolean {
        val logger = client.log
        val pendingTransaction = object : ProcessPendingTransaction {

            override val requestId: String? = requestId

            // Set to true together with the onProcessing override, which logs each update with the
            // time since the request's last update.
            override val processingUpdates: Boolean = true

            override fun onProcessing(invocation: Request, update: String) {
                logger("Request %s ~%d ms ago in Renbeza: %s", update, invocation.sinceLastUpdate(), invocation)
            }

            override fun onCardData(invocation: Request, type: TransactionType, cardData: CardData) {
                // Logs the transaction type in lower case, for example "refund", with the card's
                // aid and acquirer aid.
                logger("Card data read in Renbeza app for %s: %s -> %s", type.name.lowercase(), cardData.aid, cardData.acquirerAid)
            }

            override fun onSuccess(invocation: Request, transaction: Transaction?) {

                // hint: transaction is null when no pending transaction was available
                transaction?.type?.let { type -> logger("Pending %s transaction processed: %s: %s -> %s", type.name.lowercase(), transaction.requestId, transaction, invocation) } ?: run {
                    // Reached when the transaction or its type is null; a null requestId is shown
                    // as "first".
                    logger("No pending transaction available: %s -> %s", requestId ?: "first", invocation)
                }

            }

            override fun onFailure(manager: Manager<*>, invocation: Request?, failure: Failure) {
                val err = if (invocation == null) "Could not get request id for process pending transaction: %s" else "Could not process pending transaction: $invocation -> %s"
                logger(failure.asFailureException(invocation), err, failure)
            }
        }
        return request(client, pendingTransaction, requestCode)
    }

    /**
     * Requests a refund whose amount is entered in the Renbeza app.
     */
    @JvmStatic
    @JvmOverloads
    fun refundTransactionLateAmountSample(client: Client, scheme: Scheme? = null, requestCode: Long? = null): Boolean {
        val logger = client.log
        val refund = object : RefundTransaction {

            override val scheme: Scheme? = scheme

            // Typed Nothing?, so this refund can only ever carry null as its amount.
            override val amount: Nothing? = null

            override fun onSuccess(invocation: Request, transaction: Transaction) {
                logger("Processed refund: %s -> %s: %s -> %s", invocation, transaction.store, transaction.amount, transaction)
            }

            override fun onFailure(manager: Manager<*>, invocation: Request?, failure: Failure) {
                val err = if (invocation == null) "Could not get request id for refund: %s" else "Could not process refund: $invocation -> %s"
                logger(failure.asFailureException(invocation), err, failure)
            }
        }
        return request(client, refund, requestCode)
    }

    /**
     * Requests a refund of [amount].
     */
    @JvmStatic
    @JvmOverloads
    fun refundTransactionSample(client: Client, amount: Amount, scheme: Scheme? = null, requestCode: Long? = null): Boolean {
        val logger = client.log
        val refund = object : RefundTransaction {

            override val amount: Amount = amount
            override val scheme: Scheme? = scheme

            override fun onCardData(invocation: Request, type: TransactionType, cardData: CardData) {
                // Card data is logged without its transaction type, unlike in the pending
                // transaction sample.
                logger("Card data read in Renbeza app: %s -> %s", cardData.aid, cardData.acquirerAid)
            }

            override fun onSuccess(invocation: Request, transaction: Transaction) {
                logger("Processed refund: %s -> %s: %s", invocation, transaction.store, transaction)
            }

            override fun onFailure(manager: Manager<*>, invocation: Request?, failure: Failure) {

                // A var, because the failure message may be appended below.
                var err = if (invocation == null) "Could not get request id for refund: %s" else "Could not process refund: $invocation -> %s"

                // The failure message is appended only when non-null, after the trailing %s filled
                // by the failure.
                failure.failureMessage?.also { failureMessage ->

                    err += " - failure message: $failureMessage"

                }

                logger(failure.asFailureException(invocation), err, failure)

            }
        }
        return request(client, refund, requestCode)
    }

    /**
     * Requests a refund with or without dcc, whose support is required as [supportability] says.
     * Refund with optional dcc. dccMode ("with", "without" or anything else) only changes how results
     * and failures are described.
     */
    @JvmStatic
    @JvmOverloads
    fun refundTransactionWithDccAndSupportabilitySample(client: Client, amount: Amount, dcc: Boolean?, supportability: ClientCompatibility?, requestCode: Long? = null): Boolean {
        val logger = client.log
        // A null dcc gives "default", which onSuccess treats as "dcc ignored".
        val dccMode = choiceOf(dcc)
        val refund = object : RefundTransaction {

            override val amount: Amount = amount
            override val dcc: Boolean? = dcc

            override fun onCardData(invocation: Request, type: TransactionType, cardData: CardData) {

                // Cast so the compatibility and supportability of the transaction options can be
                // read; any other options type throws ClassCastException.
                val options = invocation.options() as TransactionRequestOptions

                val acquirerTerminal = cardData.acquirerAid.acquirerTerminal
                val refundPolicy = acquirerTerminal.refundPolicy
                val dccSupported = acquirerTerminal.dccPolicy.supported
                // A missing terminal gives an empty list, so any known card currency then counts
                // as unsupported.
                val terminalSupportedCurrencies = invocation.capabilities.terminal?.supportedCurrencies.orEmpty()
                val cardCurrency = cardData.cardCurrency

                // The trailing space lets "linked " join "%srefund" as "linked refund".
                val withLinked = if (refundPolicy.linked()) "linked " else ""

                logger(

                    "Card data read in Renbeza app for %srefund %s dcc: %s -> %s: (%s ~ %s): %s",

                    withLinked, dccMode,

                    cardData.aid, cardData.acquirerAid,

                    cardCurrency ?: "no card currency",
                    terminalSupportedCurrencies,

                    cardData

                )

                // For example a card currency listed by the terminal gives "supported"; a null
                // currency gives "unknown" without checking the list.
                val cardCurrencySupported = when (cardCurrency) {

                    null -> "unknown"
                    in terminalSupportedCurrencies -> "supported"
                    else -> "unsupported"

                }

                // These fill "*with%s*" below: without gives "*with*" and with gives "*without*",
                // so the variable names are the reverse of the text they produce.
                val without = ""
                val with = "out"

                val requestCompatibility = options.compatibility
                val requestSupportability = options.supportability
                when {

                    // When the processor fully supports dcc, a supported card currency logs
                    // "*without*" dcc and any other case logs "*with*".
                    dccSupported == ClientCompatibility.FULL -> {

                        // hint: a card currency supported by the terminal continues without dcc
                        logger(
                            "Payment processor *does* support dcc, transaction will continue *with%s* dcc with %s supportability and %s compatibility for %s card currency: %s",
                            if (cardCurrencySupported == "supported") with else without, requestSupportability, requestCompatibility, cardCurrencySupported, acquirerTerminal)

                    }

                    else -> {

                        // A null dccSupported is an unknown policy, so the log says the processor
                        // "may" not support dcc.
                        val mayOrDoes = when (dccSupported == null) {
                            true -> "may"
                            else -> "does"
                        }

                        // Only a FULL supportability leads to a failure text; for example FULL
                        // with an unknown policy gives "may fail", FULL with a known lack of
                        // support gives "will fail", and anything else gives "will continue".
                        val failOrContinue = when (requestSupportability == ClientCompatibility.FULL) {
                            true -> when (dccSupported == null) {
                                true -> "may fail"
                                else -> "will fail"
                            }
                            else -> "will continue"
                        }

                        logger(

                            "Payment processor %s *not* support dcc, transaction %s because %s supportability and %s compatibility is specified: %s",
                            mayOrDoes, failOrContinue, requestSupportability, requestCompatibility, acquirerTerminal
                        )

                    }

                }

            }

            override fun onSuccess(invocation: Request, transaction: Transaction) {

                val currency = transaction.amount.currency
                // Null when the transaction has no dcc or its dcc has no amount.
                val dccCurrency = transaction.dcc?.amount?.currency
                // A null dcc currency matches only a null transaction currency; otherwise the log
                // reads "changed".
                val same = currency == dccCurrency

                // With "with", the dcc object is logged when present, else a text saying the card
                // holder did not choose it.
                val dccResult = when (dccMode) {
                    "with" -> transaction.dcc ?: "dcc not chosen by card holder"
                    "without" -> "dcc not enabled"
                    else -> "dcc ignored"
                }

                logger(
                    "Processed refund %s dcc with %s currency: (%s, %s) -> %s: %s",
                    dccMode, if (same) "same" else "changed", dccCurrency, currency, dccResult, transaction
                )

            }

            override fun onFailure(manager: Manager<*>, invocation: Request?, failure: Failure) {

                // For a present request, the code-specific text and ": %s" are appended to the
                // request part, so both branches end in one %s for the failure.
                var err = if (invocation == null) "Could not get request id for refund $dccMode dcc: %s" else "Could not process refund $dccMode dcc: $invocation -> " + when (failure.code) {

                    // The SDK version is read from the capabilities of the request.
                    200 /* incompatible sdk version */ -> "incompatible Renbeza SDK: ${invocation.capabilities.descriptor.sdkVersion}"
                    1398 /* feature(s) not supported */ -> "feature(s) not supported"
                    1399 /* feature(s) not available */ -> "feature(s) not available"

                    1720 -> "dcc not available"
                    1700 -> "dcc not supported"
                    else -> "other failure"
                } + ": %s"

                // As in the plain refund, the failure message is appended only when present.
                failure.failureMessage?.also { failureMessage ->

                    err += " - failure message: $failureMessage"

                }

                logger(failure.asFailureException(invocation), err, failure)

            }
        }
        // Supportability is assigned without a null check, so a null argument also replaces the
        // option's value.
        return request(client, refund, requestCode) { request ->
            request.options.supportability = supportability
        }
    }

}
