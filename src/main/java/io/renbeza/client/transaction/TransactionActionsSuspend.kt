/*
 * Exposes each transaction operation as a suspend extension on that operation's Caller:
 * cancellation, receipt and transaction lookup, transaction and batch listing, loyalty, payment,
 * pending processing and refund. The core call of each operation builds an anonymous AwaitAction
 * or AwaitListAction that also implements the operation's interface. That object carries the
 * arguments in overridden properties and is handed to Await.call or Await.callList, whose result
 * is returned. The convenience overloads either build PurchaseParameters or RefundParameters
 * first, or adapt a suspending loyalty lambda, and then delegate to a core call. Each callCatching
 * takes a Client, runs the matching call on client.transactionManager, and turns the value or any
 * thrown Throwable into an Outcome. Private helpers at the end write locale and receipt choices
 * into TransactionRequestOptions and bridge the suspending amount lambda to the callback form.
 */
package io.renbeza.client.transaction

import io.renbeza.client.outcomeOf
import androidx.annotation.CheckResult
import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Outcome
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestOptions
import io.renbeza.client.Tier
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.dispatch.Await
import io.renbeza.client.meta.dispatch.AwaitAction
import io.renbeza.client.meta.dispatch.AwaitListAction
import io.renbeza.client.meta.dispatch.Managers
import io.renbeza.client.meta.dispatch.OutcomeFactory
import io.renbeza.client.meta.dispatch.ResponseCallback
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Cancellation

@Require(privileges = [Privileges.CANCELLATION])
@CheckResult
suspend fun CancelTransaction.Caller.call(
    manager: TransactionManager,
    requestId: String? = null,
    locale: Locale? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Transaction {
    // One object serves as both the awaitable and the CancelTransaction request, so Await.call
    // gets a single value that supplies the request data and takes the failure.
    val callAwait = object : AwaitAction<Transaction>(), CancelTransaction {
        // Null when omitted; the label below then prints "latest" in its place.
        override val requestId = requestId
        // Drops the manager and forwards to the two-argument onFailure overload this object
        // inherits; the same forward is repeated in every action in this document.
        override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
            onFailure(request, failure)
        }
        // Only builds a diagnostic label through describe; the defaults it prints are display text
        // and are not sent anywhere.
        override fun toString(): String {
            val id = requestId ?: "latest"
            return describe("CancelTransaction.callAwait", "request-id: $id; locale: ${locale ?: "default"}")
        }
    }
    // Unlike the parameter-based calls, options is not passed straight through. It is wrapped so
    // that applyRequestOptions runs the caller's handler first and then applies locale to
    // transactionOptions.
    return Await.call(
        Managers.of(manager),
        callAwait,
        requestCode,
        RequestHandlerOnTransactionRequestOptions { request, requestOptions, transactionOptions ->
            applyRequestOptions(options, locale, request, requestOptions, transactionOptions)
        }
    )
}

/**
 * Non-throwing form of the cancellation call: it runs call on client.transactionManager and
 * returns an Outcome built from either the Transaction or the Throwable.
 */
@Require(privileges = [Privileges.CANCELLATION])
@CheckResult
suspend fun CancelTransaction.Caller.callCatching(
    client: Client,
    requestId: String? = null,
    locale: Locale? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Outcome<Transaction> {
    // The try covers both call and outcomeOf, so an exception from either one ends up in the catch
    // below.
    try {
        // outcomeOf receives the result class, the returned value and a null third argument.
        return outcomeOf(
            Transaction::class.java,
            call(client.transactionManager, requestId, locale, requestCode, options),
            null
        )
    } catch (throwable: Throwable) {
        // Every Throwable type is caught here and wrapped by OutcomeFactory.of instead of being
        // rethrown; the same holds for each callCatching below.
        return OutcomeFactory.of(throwable = throwable)
    }
}

// Get receipt

@Require(privileges = [Privileges.GET_TRANSACTIONS])
@CheckResult
suspend fun GetReceipt.Caller.call(
    manager: TransactionManager,
    requestId: String,
    locale: Locale? = null,
    requestCode: Long? = null
): Receipt {
    // Here requestId is mandatory, unlike in cancellation, and reaches the request through the
    // GetReceipt property.
    val callAwait = object : AwaitAction<Receipt?>(), GetReceipt {
        override val requestId = requestId
        override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
            onFailure(request, failure)
        }
        override fun toString(): String {
            return describe("GetReceipt.callAwait", "request-id: $requestId; locale: ${locale ?: "default"}")
        }
    }
    // No caller options are accepted. The handler ignores request and requestOptions and changes
    // transactionOptions only when a locale is given.
    return Await.call(
        Managers.of(manager),
        callAwait,
        requestCode,
        RequestHandlerOnTransactionRequestOptions { _, _, transactionOptions ->
            applyCardHolderLocale(locale, transactionOptions)
        }
    )
}

/**
 * Same Outcome wrapping as the cancellation callCatching, typed to Receipt and passing no options.
 */
@Require(privileges = [Privileges.GET_TRANSACTIONS])
@CheckResult
suspend fun GetReceipt.Caller.callCatching(
    client: Client,
    requestId: String,
    locale: Locale? = null,
    requestCode: Long? = null
): Outcome<Receipt> {
    try {
        return outcomeOf(
            Receipt::class.java,
            call(client.transactionManager, requestId, locale, requestCode),
            null
        )
    } catch (throwable: Throwable) {
        return OutcomeFactory.of(throwable = throwable)
    }
}

// Get transaction

@Require(privileges = [Privileges.GET_TRANSACTIONS])
@CheckResult
suspend fun GetTransaction.Caller.call(
    manager: TransactionManager,
    requestId: String,
    locale: Locale? = null,
    requestCode: Long? = null
): Transaction {
    // The lookup action carries only the mandatory requestId; the locale is applied through the
    // options handler below.
    val callAwait = object : AwaitAction<Transaction?>(), GetTransaction {
        override val requestId = requestId
        override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
            onFailure(request, failure)
        }
        override fun toString(): String {
            // Label text only; a null locale prints as "no".
            return describe("GetTransaction.callAwait", "request-id: $requestId; receipt: ${locale ?: "no"}")
        }
    }
    // applyLocaleReceipt always writes the receipt tier. A locale selects Tier.LOCAL together with
    // that card-holder locale, while a null locale selects Tier.REMOTE.
    return Await.call(
        Managers.of(manager),
        callAwait,
        requestCode,
        RequestHandlerOnTransactionRequestOptions { _, _, transactionOptions ->
            applyLocaleReceipt(locale, transactionOptions)
        }
    )
}

/**
 * Outcome wrapper for the transaction lookup; it forwards requestId, locale and requestCode in the
 * same order call declares them.
 */
@Require(privileges = [Privileges.GET_TRANSACTIONS])
@CheckResult
suspend fun GetTransaction.Caller.callCatching(
    client: Client,
    requestId: String,
    locale: Locale? = null,
    requestCode: Long? = null
): Outcome<Transaction> {
    try {
        return outcomeOf(
            Transaction::class.java,
            call(client.transactionManager, requestId, locale, requestCode),
            null
        )
    } catch (throwable: Throwable) {
        return OutcomeFactory.of(throwable = throwable)
    }
}

// Get transactions

@Require(privileges = [Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE])
@CheckResult
suspend fun GetTransactions.Caller.call(
    manager: TransactionManager,
    batchNumber: String? = null,
    origin: Tier? = null,
    entity: Entity? = null,
    requestCode: Long? = null
): List<Transaction> {
    // All three filters are optional and stay null when omitted; they reach the request only
    // through the GetTransactions properties below.
    val callAwait = object : AwaitListAction<Transaction>(1000), GetTransactions {
        override val batchNumber = batchNumber
        override val origin = origin
        override val entity = entity
        override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
            onFailure(request, failure)
        }
        override fun toString(): String {
            val batch = batchNumber ?: "none"
            // In the label a non-null entity replaces the origin text, and a null origin prints as
            // "any".
            val scope = if (entity != null) "entity: $entity" else "origin: ${origin ?: "any"}"
            return describe("GetTransactions.callAwait", "batch-number: $batch; $scope")
        }
    }
    // List calls go through Await.callList with the manager itself rather than Managers.of, and
    // they take no request options.
    return Await.callList(manager, requestCode, callAwait)
}

/**
 * Outcome wrapper for the transaction list; the same four filters are forwarded unchanged.
 */
@Require(privileges = [Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE])
@CheckResult
suspend fun GetTransactions.Caller.callCatching(
    client: Client,
    batchNumber: String? = null,
    origin: Tier? = null,
    entity: Entity? = null,
    requestCode: Long? = null
): Outcome<List<Transaction>> {
    try {
        // A class literal cannot carry type arguments, so the erased List class is cast to
        // Class<List<Transaction>> to fit outcomeOf. The cast is unchecked and never looks at the
        // elements.
        return outcomeOf(
            List::class.java as Class<List<Transaction>>,
            call(client.transactionManager, batchNumber, origin, entity, requestCode),
            null
        )
    } catch (throwable: Throwable) {
        return OutcomeFactory.of(throwable = throwable)
    }
}

// Get batches

@Require(privileges = [Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE])
@CheckResult
suspend fun GetBatches.Caller.call(
    manager: TransactionManager,
    requestCode: Long? = null
): List<Batch> {
    // GetBatches takes no filters, so the action adds only the failure forward and a label to
    // AwaitListAction.
    val callAwait = object : AwaitListAction<Batch>(), GetBatches {
        override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
            onFailure(request, failure)
        }
        // stringify gets only the name, because there are no arguments to show.
        override fun toString() = stringify("GetBatches.callAwait")
    }
    // Same Await.callList path as the transaction list, with no request options.
    return Await.callList(manager, requestCode, callAwait)
}

/**
 * Outcome wrapper for the batch list; it uses the same unchecked List class cast as the
 * transaction list wrapper.
 */
@Require(privileges = [Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE])
@CheckResult
suspend fun GetBatches.Caller.callCatching(
    client: Client,
    requestCode: Long? = null
): Outcome<List<Batch>> {
    try {
        return outcomeOf(
            List::class.java as Class<List<Batch>>,
            call(client.transactionManager, requestCode),
            null
        )
    } catch (throwable: Throwable) {
        return OutcomeFactory.of(throwable = throwable)
    }
}

// Loyalty

@Require(privileges = [Privileges.PURCHASE])
@CheckResult
suspend inline fun LoyaltyTransaction.Caller.call(
    manager: TransactionManager,
    amount: Amount,
    scheme: Scheme? = null,
    posReferenceNumber: String? = null,
    @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard? = null,
    surcharge: Boolean? = null,
    tipping: Tipping? = null,
    dcc: Boolean? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null,
    onAmount: LoyaltyTransactionOnAmount
): Transaction = call(
    manager,
    purchaseParametersOf(
        amount,
        scheme,
        posReferenceNumber,
        dcc,
        surcharge,
        tipping,
        storeCard
    ),
    requestCode,
    options,
    onAmount
)

/**
 * Amount-based loyalty overload taking a suspending lambda. Because onAmount has a suspend
 * function type, the delegated call resolves to the parameters overload that adapts the lambda.
 * The arguments go to purchaseParametersOf with dcc before surcharge, tipping and storeCard, which
 * differs from this function's own parameter order.
 */
@Require(privileges = [Privileges.PURCHASE])
@CheckResult
suspend fun LoyaltyTransaction.Caller.call(
    manager: TransactionManager,
    amount: Amount,
    scheme: Scheme? = null,
    posReferenceNumber: String? = null,
    @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard? = null,
    surcharge: Boolean? = null,
    tipping: Tipping? = null,
    dcc: Boolean? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null,
    onAmount: suspend (request: Request, token: LoyaltyToken) -> Amount // Callback
): Transaction = call(
    manager,
    purchaseParametersOf(
        amount,
        scheme,
        posReferenceNumber,
        dcc,
        surcharge,
        tipping,
        storeCard
    ),
    requestCode,
    options,
    onAmount
)

/**
 * Core loyalty call: every other loyalty overload ends here, with onAmount already in
 * callback-interface form.
 */
@Require(privileges = [Privileges.PURCHASE])
@CheckResult
suspend fun LoyaltyTransaction.Caller.call(
    manager: TransactionManager,
    parameters: PurchaseParameters,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null,
    onAmount: LoyaltyTransactionOnAmount
): Transaction {
    // Besides the purchase parameters, this action implements onAmount, so the loyalty token and
    // response callback raised for the request are routed to the caller's handler.
    val callAwait = object : AwaitAction<Transaction>(), LoyaltyTransaction {
        override val parameters = parameters
        override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
            onFailure(request, failure)
        }
        override fun toString() = describe("LoyaltyTransaction.callAwait", parameters)
        // The response callback is passed on unchanged; the caller's handler must answer through
        // it with an Amount.
        override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
            onAmount.onAmount(request, loyaltyToken, response)
        }
    }
    // options goes to Await.call as it is; no locale or receipt helper applies to loyalty.
    return Await.call(Managers.of(manager), callAwait, requestCode, options)
}

/**
 * Adapter overload: it wraps the suspending onAmount in a LoyaltyTransactionOnAmount whose body
 * calls launchAmountCallback with the same request, token and response, then delegates to the core
 * loyalty call.
 */
@Require(privileges = [Privileges.PURCHASE])
@CheckResult
suspend fun LoyaltyTransaction.Caller.call(
    manager: TransactionManager,
    parameters: PurchaseParameters,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null,
    onAmount: suspend (request: Request, token: LoyaltyToken) -> Amount // Callback
): Transaction = call(
    manager,
    parameters,
    requestCode,
    options,
    LoyaltyTransactionOnAmount { request, loyaltyToken, response ->
        launchAmountCallback(onAmount, request, loyaltyToken, response)
    }
)

/**
 * Passes the amount arguments in this function's own parameter order. With a
 * LoyaltyTransactionOnAmount handler this resolves to the inline amount overload, which builds the
 * PurchaseParameters.
 */
@Require(privileges = [Privileges.PURCHASE])
@CheckResult
suspend fun LoyaltyTransaction.Caller.callCatching(
    client: Client,
    amount: Amount,
    scheme: Scheme? = null,
    posReferenceNumber: String? = null,
    @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard? = null,
    surcharge: Boolean? = null,
    tipping: Tipping? = null,
    dcc: Boolean? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null,
    onAmount: LoyaltyTransactionOnAmount
): Outcome<Transaction> {
    try {
        return outcomeOf(
            Transaction::class.java,
            call(
                client.transactionManager,
                amount,
                scheme,
                posReferenceNumber,
                storeCard,
                surcharge,
                tipping,
                dcc,
                requestCode,
                options,
                onAmount
            ),
            null
        )
    } catch (throwable: Throwable) {
        return OutcomeFactory.of(throwable = throwable)
    }
}

/**
 * Builds PurchaseParameters itself, in the order purchaseParametersOf is called with elsewhere,
 * then uses the parameters overload that adapts the suspending lambda.
 */
@Require(privileges = [Privileges.PURCHASE])
@CheckResult
suspend fun LoyaltyTransaction.Caller.callCatching(
    client: Client,
    amount: Amount,
    scheme: Scheme? = null,
    posReferenceNumber: String? = null,
    @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard? = null,
    surcharge: Boolean? = null,
    tipping: Tipping? = null,
    dcc: Boolean? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null,
    onAmount: suspend (request: Request, token: LoyaltyToken) -> Amount // Callback
): Outcome<Transaction> {
    try {
        return outcomeOf(
            Transaction::class.java,
            call(
                client.transactionManager,
                purchaseParametersOf(
                    amount,
                    scheme,
                    posReferenceNumber,
                    dcc,
                    surcharge,
                    tipping,
                    storeCard
                ),
                requestCode,
                options,
                onAmount
            ),
            null
        )
    } catch (throwable: Throwable) {
        return OutcomeFactory.of(throwable = throwable)
    }
}

/**
 * Outcome wrapper over the core loyalty call, for callers that already hold PurchaseParameters and
 * a callback-interface handler.
 */
@Require(privileges = [Privileges.PURCHASE])
@CheckResult
suspend fun LoyaltyTransaction.Caller.callCatching(
    client: Client,
    parameters: PurchaseParameters,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null,
    onAmount: LoyaltyTransactionOnAmount
): Outcome<Transaction> {
    try {
        return outcomeOf(
            Transaction::class.java,
            call(
                client.transactionManager,
                parameters,
                requestCode,
                options,
                onAmount
            ),
            null
        )
    } catch (throwable: Throwable) {
        return OutcomeFactory.of(throwable = throwable)
    }
}

/**
 * The suspending onAmount makes this resolve to the adapter overload, so the lambda runs through
 * launchAmountCallback.
 */
@Require(privileges = [Privileges.PURCHASE])
@CheckResult
suspend fun LoyaltyTransaction.Caller.callCatching(
    client: Client,
    parameters: PurchaseParameters,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null,
    onAmount: suspend (request: Request, token: LoyaltyToken) -> Amount // Callback
): Outcome<Transaction> {
    try {
        return outcomeOf(
            Transaction::class.java,
            call(
                client.transactionManager,
                parameters,
                requestCode,
                options,
                onAmount
            ),
            null
        )
    } catch (throwable: Throwable) {
        return OutcomeFactory.of(throwable = throwable)
    }
}

// Payment

@Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
@CheckResult
suspend inline fun PaymentTransaction.Caller.call(
    manager: TransactionManager,
    amount: Amount?,
    scheme: Scheme? = null,
    posReferenceNumber: String? = null,
    @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard? = null,
    surcharge: Boolean? = null,
    tipping: Tipping? = null,
    dcc: Boolean? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Transaction = call(
    manager,
    purchaseParametersOf(
        amount,
        scheme,
        posReferenceNumber,
        dcc,
        surcharge,
        tipping,
        storeCard
    ),
    requestCode,
    options
)

/**
 * Core payment call. It has no amount callback, and the caller's options reach Await.call
 * unmodified.
 */
@Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
@CheckResult
suspend fun PaymentTransaction.Caller.call(
    manager: TransactionManager,
    parameters: PurchaseParameters,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Transaction {
    // This action carries only the purchase parameters; the rest of the exchange is left to
    // AwaitAction and Await.call.
    val callAwait = object : AwaitAction<Transaction>(), PaymentTransaction {
        override val parameters = parameters
        override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
            onFailure(request, failure)
        }
        override fun toString() = describe("PaymentTransaction.callAwait", parameters)
    }
    return Await.call(Managers.of(manager), callAwait, requestCode, options)
}

/**
 * amount is nullable here, as in the inline payment overload it forwards to, so a payment can be
 * requested without an amount.
 */
@Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
@CheckResult
suspend fun PaymentTransaction.Caller.callCatching(
    client: Client,
    amount: Amount?,
    scheme: Scheme? = null,
    posReferenceNumber: String? = null,
    @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard? = null,
    surcharge: Boolean? = null,
    tipping: Tipping? = null,
    dcc: Boolean? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Outcome<Transaction> {
    try {
        return outcomeOf(
            Transaction::class.java,
            call(
                client.transactionManager,
                amount,
                scheme,
                posReferenceNumber,
                storeCard,
                surcharge,
                tipping,
                dcc,
                requestCode,
                options
            ),
            null
        )
    } catch (throwable: Throwable) {
        return OutcomeFactory.of(throwable = throwable)
    }
}

/**
 * Outcome wrapper for callers that already built PurchaseParameters.
 */
@Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
@CheckResult
suspend fun PaymentTransaction.Caller.callCatching(
    client: Client,
    parameters: PurchaseParameters,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Outcome<Transaction> {
    try {
        return outcomeOf(
            Transaction::class.java,
            call(
                client.transactionManager,
                parameters,
                requestCode,
                options
            ),
            null
        )
    } catch (throwable: Throwable) {
        return OutcomeFactory.of(throwable = throwable)
    }
}

// Pending

@Require(privileges = [Privileges.GET_TRANSACTIONS_REMOTE, Privileges.PURCHASE, Privileges.REFUND])
@CheckResult
suspend fun ProcessPendingTransaction.Caller.call(
    manager: TransactionManager,
    requestId: String? = null,
    receipt: Tier? = null,
    requestCode: Long? = null
): Transaction {
    // Both arguments are optional: a null requestId prints as "first" in the label, and receipt is
    // applied through the options handler below.
    val callAwait = object : AwaitAction<Transaction?>(), ProcessPendingTransaction {
        override val requestId = requestId
        override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
            onFailure(request, failure)
        }
        override fun toString(): String {
            val id = requestId ?: "first"
            return describe("ProcessPendingTransaction.callAwait", "request-id: $id; receipt: ${receipt ?: "no"}")
        }
    }
    // applyTierReceipt overrides the receipt tier only when receipt is non-null; otherwise
    // transactionOptions keeps its current value.
    return Await.call(
        Managers.of(manager),
        callAwait,
        requestCode,
        RequestHandlerOnTransactionRequestOptions { _, _, transactionOptions ->
            applyTierReceipt(receipt, transactionOptions)
        }
    )
}

/**
 * Outcome wrapper for pending processing, forwarding requestId, receipt and requestCode unchanged.
 */
@Require(privileges = [Privileges.GET_TRANSACTIONS_REMOTE, Privileges.PURCHASE, Privileges.REFUND])
@CheckResult
suspend fun ProcessPendingTransaction.Caller.callCatching(
    client: Client,
    requestId: String? = null,
    receipt: Tier? = null,
    requestCode: Long? = null
): Outcome<Transaction> {
    try {
        return outcomeOf(
            Transaction::class.java,
            call(client.transactionManager, requestId, receipt, requestCode),
            null
        )
    } catch (throwable: Throwable) {
        return OutcomeFactory.of(throwable = throwable)
    }
}

// Refund

@Require(privileges = [Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT])
@CheckResult
suspend inline fun RefundTransaction.Caller.call(
    manager: TransactionManager,
    amount: Amount?,
    scheme: Scheme? = null,
    posReferenceNumber: String? = null,
    dcc: Boolean? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Transaction = call(
    manager,
    refundParametersOf(
        amount,
        scheme,
        posReferenceNumber,
        dcc
    ),
    requestCode,
    options
)

/**
 * Core refund call. It mirrors the payment call with RefundParameters, and options passes through
 * untouched.
 */
@Require(privileges = [Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT])
@CheckResult
suspend fun RefundTransaction.Caller.call(
    manager: TransactionManager,
    parameters: RefundParameters,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Transaction {
    // The refund parameters are exposed through the RefundTransaction property and described in
    // the label.
    val callAwait = object : AwaitAction<Transaction>(), RefundTransaction {
        override val parameters = parameters
        override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
            onFailure(request, failure)
        }
        override fun toString() = describe("RefundTransaction.callAwait", parameters)
    }
    return Await.call(Managers.of(manager), callAwait, requestCode, options)
}

/**
 * Forwards amount, scheme, posReferenceNumber and dcc to the inline refund overload, which builds
 * RefundParameters in that same order.
 */
@Require(privileges = [Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT])
@CheckResult
suspend fun RefundTransaction.Caller.callCatching(
    client: Client,
    amount: Amount?,
    scheme: Scheme? = null,
    posReferenceNumber: String? = null,
    dcc: Boolean? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Outcome<Transaction> {
    try {
        return outcomeOf(
            Transaction::class.java,
            call(
                client.transactionManager,
                amount,
                scheme,
                posReferenceNumber,
                dcc,
                requestCode,
                options
            ),
            null
        )
    } catch (throwable: Throwable) {
        return OutcomeFactory.of(throwable = throwable)
    }
}

/**
 * Outcome wrapper for callers that already built RefundParameters.
 */
@Require(privileges = [Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT])
@CheckResult
suspend fun RefundTransaction.Caller.callCatching(
    client: Client,
    parameters: RefundParameters,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Outcome<Transaction> {
    try {
        return outcomeOf(
            Transaction::class.java,
            call(
                client.transactionManager,
                parameters,
                requestCode,
                options
            ),
            null
        )
    } catch (throwable: Throwable) {
        return OutcomeFactory.of(throwable = throwable)
    }
}

// Callbacks

@HandledThread
typealias LoyaltyTransactionOnAmountSuspend = suspend (request: Request, loyaltyToken: LoyaltyToken) -> Amount

/**
 * Deprecated with an empty message; it has the same three parameters as the lambdas given to
 * RequestHandlerOnTransactionRequestOptions in this document.
 */
@Deprecated("")
typealias TransactionRequestOptionsCallback =
    (request: Request, requestOptions: RequestOptions, transactionOptions: TransactionRequestOptions?) -> Unit

// Receipt

private fun applyRequestOptions(
    options: RequestHandlerOnTransactionRequestOptions?,
    locale: Locale?,
    request: Request,
    requestOptions: RequestOptions,
    transactionOptions: TransactionRequestOptions?
) {
    // The caller's handler sees only request and requestOptions. transactionOptions is written
    // only from locale, and only after that handler has run.
    options?.onRequestOptions(request, requestOptions)
    if (locale != null) {
        // Both a null locale and a null transactionOptions leave the card-holder locale as it was.
        transactionOptions?.cardHolderLocale(locale, appLocale = false)
    }
}

private fun applyTierReceipt(
    receipt: Tier?,
    transactionOptions: TransactionRequestOptions?
) {
    // A null receipt keeps whatever tier is already set, and a null transactionOptions means
    // nothing is written.
    if (receipt != null) {
        transactionOptions?.receipt = receipt
    }
}

private fun applyLocaleReceipt(
    locale: Locale?,
    transactionOptions: TransactionRequestOptions?
) {
    // Example: a locale of Locale.FRANCE gives Tier.LOCAL, while a null locale gives Tier.REMOTE;
    // the tier is written in every call where transactionOptions is non-null.
    transactionOptions?.receipt = if (locale == null) Tier.REMOTE else Tier.LOCAL
    // Unlike applyCardHolderLocale, this passes the locale on even when it is null.
    transactionOptions?.cardHolderLocale(locale, appLocale = false)
}

private fun applyCardHolderLocale(
    locale: Locale?,
    transactionOptions: TransactionRequestOptions?
) {
    // A null locale changes nothing, so the options keep any card-holder locale set earlier.
    if (locale != null) {
        transactionOptions?.cardHolderLocale(locale, appLocale = false)
    }
}

// Runs the suspending amount callback in the coroutine context of the awaiting call, or fails when that call is gone
private fun launchAmountCallback(
    method: suspend (request: Request, token: LoyaltyToken) -> Amount,
    request: Request,
    token: LoyaltyToken,
    results: Action.Callback<Amount>
) {
    // Precondition: the request's action must be the AwaitAction built by call, and results must
    // be a ResponseCallback; any other type makes these casts throw ClassCastException.
    val action = request.action as AwaitAction<*>
    val callback = results as ResponseCallback
    // When the awaiting action is no longer alive, method is never run and the request is failed
    // at once.
    if (action.alive) {
        // The new scope reuses the context of the suspended continuation, so the launched
        // coroutine runs on that dispatcher. When the context holds a Job, the coroutine is its
        // child and is cancelled along with the awaiting call.
        action.continuation?.context?.let { context ->
            CoroutineScope(context).launch {
                // The Amount is handed to callback only after method returns; an exception thrown
                // by method is not caught here.
                callback(request, method(request, token))
            }
        }
    } else {
        // Reports failure with code 330, the reason "scope not alive" and origin Tier.LOCAL,
        // without invoking method.
        callback.failWithReason(request, 330, reason = "scope not alive", origin = Tier.LOCAL)
    }
}
