package io.renbeza.client.transaction

import io.renbeza.client.onCardData
import io.renbeza.client.onAbort
import io.renbeza.client.onRequest
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import io.renbeza.client.Action
import io.renbeza.client.Action.Caller.Process
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.meta.dispatch.Await
import io.renbeza.client.meta.dispatch.RequestCallback
import io.renbeza.client.meta.request.create

/**
 * Defines a loyalty transaction action, as well as the caller used to perform such request.
 */
@Require(Privileges.PURCHASE)
public interface LoyaltyTransaction : CardTransactionAction<Transaction>, LoyaltyTransactionOnAmount {

    public companion object {

        /** The common companion instance for calling functions. */
        @JvmField public val caller: Caller = Caller

        /**
         * Performs a loyalty transaction for a [amount] and a [scheme] being paid.
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         *
         * @see Caller.call(TransactionManager, Amount, Scheme?, LoyaltyTransactionOnAmount, CallerCallback)
         */
        @WorkerThread
        @JvmStatic public fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme?,
            onAmount: LoyaltyTransactionOnAmount,
            callback: CallerCallback<Transaction>
        ): Request? {
            // This forwards unchanged to Caller, which fills in the remaining defaults.
            return caller.call(manager, amount, scheme, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for a [amount] and a [scheme] being paid.
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         *
         * @see Caller.call(TransactionManager, Amount, Scheme?, String?, LoyaltyTransactionOnAmount, CallerCallback)
         */
        @WorkerThread
        @JvmStatic public fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme?,
            posReferenceNumber: String?,
            onAmount: LoyaltyTransactionOnAmount,
            callback: CallerCallback<Transaction>
        ): Request? {
            // This forwards unchanged, including posReferenceNumber.
            return caller.call(manager, amount, scheme, posReferenceNumber, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for a [amount] and a [scheme] being paid.
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         *
         * @see Caller.call(TransactionManager, Amount, Scheme?, String?, StoreCard?, LoyaltyTransactionOnAmount, CallerCallback)
         */
        @WorkerThread
        @JvmStatic public fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme?,
            posReferenceNumber: String?,
            storeCard: StoreCard?,
            onAmount: LoyaltyTransactionOnAmount,
            callback: CallerCallback<Transaction>
        ): Request? {
            // This forwards unchanged. The STORE_CARD requirement sits on the Caller overload.
            return caller.call(manager, amount, scheme, posReferenceNumber, storeCard, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for a [amount] and a [scheme] being paid.
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         *
         * @see Caller.call(TransactionManager, Amount, Scheme?, String?, StoreCard?, Boolean?, LoyaltyTransactionOnAmount, CallerCallback)
         */
        @WorkerThread
        @JvmStatic public fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme?,
            posReferenceNumber: String?,
            storeCard: StoreCard?,
            surcharge: Boolean?,
            onAmount: LoyaltyTransactionOnAmount,
            callback: CallerCallback<Transaction>
        ): Request? {
            // This forwards unchanged, including surcharge.
            return caller.call(manager, amount, scheme, posReferenceNumber, storeCard, surcharge, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for a [amount] and a [scheme] being paid.
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         *
         * @see Caller.call(TransactionManager, Amount, Scheme?, String?, StoreCard?, Boolean?, Tipping?, LoyaltyTransactionOnAmount, CallerCallback)
         * @param tipping Tipping settings for the transaction, or `null` if unspecified.
         */
        @WorkerThread
        @JvmStatic public fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme?,
            posReferenceNumber: String?,
            storeCard: StoreCard?,
            surcharge: Boolean?,
            tipping: Tipping?,
            onAmount: LoyaltyTransactionOnAmount,
            callback: CallerCallback<Transaction>
        ): Request? {
            // This forwards unchanged, including tipping.
            return caller.call(manager, amount, scheme, posReferenceNumber, storeCard, surcharge, tipping, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for a [amount] and a [scheme] being paid.
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         *
         * @see Caller.call(TransactionManager, Amount, Scheme?, String?, StoreCard?, Boolean?, Tipping?, Boolean?, Process, LoyaltyTransactionOnAmount, CallerCallback)
         * @param tipping Tipping settings for the transaction, or `null` if unspecified.
         * @param process Defines an action's _Process_ behavior after it successfully responds to a message.
         */
        @WorkerThread
        @JvmStatic public fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme?,
            posReferenceNumber: String?,
            storeCard: StoreCard?,
            surcharge: Boolean?,
            tipping: Tipping?,
            dcc: Boolean?,
            process: Action.Caller.Process,
            onAmount: LoyaltyTransactionOnAmount,
            callback: CallerCallback<Transaction>
        ): Request? {
            // This forwards unchanged, including the explicit process.
            return caller.call(manager, amount, scheme, posReferenceNumber, storeCard, surcharge, tipping, dcc, process, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for a [amount] and a [scheme] being paid.
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         *
         * @see Caller.call(TransactionManager, Amount, Scheme?, String?, StoreCard?, Boolean?, Tipping?, Boolean?, Process, Long?, LoyaltyTransactionOnAmount, CallerCallback)
         * @param tipping Tipping settings for the transaction, or `null` if unspecified.
         * @param process Defines an action's _Process_ behavior after it successfully responds to a message.
         * @param requestCode Optional identifier for the new request (defaults to `null` if not specified).
         */
        @WorkerThread
        @JvmStatic public fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme?,
            posReferenceNumber: String?,
            storeCard: StoreCard?,
            surcharge: Boolean?,
            tipping: Tipping?,
            dcc: Boolean?,
            process: Action.Caller.Process,
            requestCode: Long?,
            onAmount: LoyaltyTransactionOnAmount,
            callback: CallerCallback<Transaction>
        ): Request? {
            // This forwards unchanged to the full amount-based overload, where the arguments
            // become PurchaseParameters.
            return caller.call(manager, amount, scheme, posReferenceNumber, storeCard, surcharge, tipping, dcc, process, requestCode, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for a [amount] and a [scheme] being paid.
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         *
         */
        @WorkerThread
        @JvmStatic public fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme?,
            posReferenceNumber: String?,
            storeCard: StoreCard?,
            surcharge: Boolean?,
            tipping: Tipping?,
            dcc: Boolean?,
            onAmount: LoyaltyTransactionOnAmount,
            callback: CallerCallback<Transaction>
        ): Request? {
            // This forwards to the dcc overload without process, so the blocking default applies.
            return caller.call(manager, amount, scheme, posReferenceNumber, storeCard, surcharge, tipping, dcc, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for a [amount].
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         */
        @WorkerThread
        @JvmStatic public fun call(
            manager: TransactionManager,
            amount: Amount,
            onAmount: LoyaltyTransactionOnAmount,
            callback: CallerCallback<Transaction>
        ): Request? {
            // This forwards with only an amount. The scheme and all options are left unspecified.
            return caller.call(manager, amount, onAmount, callback)
        }
        /**
         * Performs a loyalty transaction for the given [parameters].
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         * See [LoyaltyTransaction] interface for more context.
         *
         * @see Caller.call(TransactionManager, PurchaseParameters, Process, LoyaltyTransactionOnAmount, CallerCallback)
         * @param parameters Parameters defining the loyalty purchase.
         * @param process Defines an action's _Process_ behavior after it successfully responds to a message.
         */
        @WorkerThread
        @JvmStatic public fun call(
            manager: TransactionManager,
            parameters: PurchaseParameters,
            process: Action.Caller.Process,
            onAmount: LoyaltyTransactionOnAmount,
            callback: CallerCallback<Transaction>
        ): Request? {
            // This forwards with an explicit process. requestCode ends up null.
            return caller.call(manager, parameters, process, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for the given [parameters].
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         * See [LoyaltyTransaction] interface for more context.
         *
         * @param parameters Parameters defining the loyalty purchase.
         * @param process Defines an action's _Process_ behavior after it successfully responds to a message.
         * @param requestCode Optional identifier for the new request (defaults to `null` if not specified).
         */
        @WorkerThread
        @JvmStatic public fun call(
            manager: TransactionManager,
            parameters: PurchaseParameters,
            process: Action.Caller.Process,
            requestCode: Long?,
            onAmount: LoyaltyTransactionOnAmount,
            callback: CallerCallback<Transaction>
        ): Request? {
            // This forwards unchanged to the overload that creates the request.
            return caller.call(manager, parameters, process, requestCode, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for the given [parameters].
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         */
        @WorkerThread
        @JvmStatic public fun call(
            manager: TransactionManager,
            parameters: PurchaseParameters,
            onAmount: LoyaltyTransactionOnAmount,
            callback: CallerCallback<Transaction>
        ): Request? {
            // This forwards to the overload that applies the blocking default process.
            return caller.call(manager, parameters, onAmount, callback)
        }

    }

    @HandledThread
    public override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        super.onCardData(request, type, cardData)
    }
    /**
     * This is re-declared from LoyaltyTransactionOnAmount and left abstract, so any
     * LoyaltyTransaction must say how the amount is supplied. In Caller it is always delegated to
     * the onAmount argument.
     */
    @HandledThread
    public override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, @AnyThread response: Action.Callback<Amount>)

    /**
     * The object providing access to the call paths.
     *
     * @see Action.Caller
     */
    public object Caller : Action.Caller {

        /**
         * Performs a loyalty transaction for a [amount] and a [scheme] being paid.
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         *
         * @param manager Management interface of the library.
         * @param amount The amount being paid.
         * @param scheme The card scheme being used, or `null` if no specific scheme has been pre-selected.
         * @param onAmount Implement to wait for an amount and respond with it before the transaction proceeds.
         * @param callback Handles receiving the success or failure result of the request.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        @Require(Privileges.PURCHASE)
        @WorkerThread
        public fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme?,
            @HandledThread onAmount: LoyaltyTransactionOnAmount,
            @HandledThread callback: CallerCallback<Transaction>
        ): Request? {
            // All values that are not given default to null, and process defaults to
            // BLOCKING_UNTIL_REQUEST_WITH_PROCESS. The nulls fill, in order, posReferenceNumber,
            // storeCard, surcharge, tipping, dcc and requestCode of the full overload. Changing
            // the default process here without also changing the other short overloads would make
            // them behave differently from each other.
            return call(manager, amount, scheme, null, null, null, null, null, Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for a [amount] and a [scheme] being paid.
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         *
         * @param manager Management interface of the library.
         * @param amount The amount being paid.
         * @param scheme The card scheme being used, or `null` if no specific scheme has been pre-selected.
         * @param posReferenceNumber Optional POS reference, e.g. the order number this payment is associated with.
         * @param onAmount Implement to wait for an amount and respond with it before the transaction proceeds.
         * @param callback Handles receiving the success or failure result of the request.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        @Require(Privileges.PURCHASE)
        @WorkerThread
        public fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme?,
            posReferenceNumber: String?,
            @HandledThread onAmount: LoyaltyTransactionOnAmount,
            @HandledThread callback: CallerCallback<Transaction>
        ): Request? {
            // Same defaults as the shorter overload, with posReferenceNumber passed through.
            return call(manager, amount, scheme, posReferenceNumber, null, null, null, null, Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for a [amount] and a [scheme] being paid.
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         *
         * @param manager Management interface of the library.
         * @param amount The amount being paid.
         * @param scheme The card scheme being used, or `null` if no specific scheme has been pre-selected.
         * @param posReferenceNumber Optional POS reference, e.g. the order number this payment is associated with.
         * @param storeCard Store card to use for this payment.
         * @param onAmount Implement to wait for an amount and respond with it before the transaction proceeds.
         * @param callback Handles receiving the success or failure result of the request.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        @Require(Privileges.PURCHASE)
        @WorkerThread
        public fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme?,
            posReferenceNumber: String?,
            @Require(Privileges.STORE_CARD) storeCard: StoreCard?,
            @HandledThread onAmount: LoyaltyTransactionOnAmount,
            @HandledThread callback: CallerCallback<Transaction>
        ): Request? {
            // storeCard is passed through, and its parameter carries the STORE_CARD requirement on
            // top of PURCHASE. The remaining options default to null.
            return call(manager, amount, scheme, posReferenceNumber, storeCard, null, null, null, Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for a [amount] and a [scheme] being paid.
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         *
         * @param manager Management interface of the library.
         * @param amount The amount being paid.
         * @param scheme The card scheme being used, or `null` if no specific scheme has been pre-selected.
         * @param posReferenceNumber Optional POS reference, e.g. the order number this payment is associated with.
         * @param storeCard Store card to use for this payment.
         * @param surcharge `true` if amount and POS settings allows the transaction to be surcharged for the exchange, or `false` to never surcharge.
         * @param onAmount Implement to wait for an amount and respond with it before the transaction proceeds.
         * @param callback Handles receiving the success or failure result of the request.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        @Require(Privileges.PURCHASE)
        @WorkerThread
        public fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme?,
            posReferenceNumber: String?,
            @Require(Privileges.STORE_CARD) storeCard: StoreCard?,
            surcharge: Boolean?,
            @HandledThread onAmount: LoyaltyTransactionOnAmount,
            @HandledThread callback: CallerCallback<Transaction>
        ): Request? {
            // surcharge is passed through, while tipping, dcc and requestCode stay null and
            // process takes the blocking default.
            return call(manager, amount, scheme, posReferenceNumber, storeCard, surcharge, null, null, Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for a [amount] and a [scheme] being paid.
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         *
         * @param manager Management interface of the library.
         * @param amount The amount being paid.
         * @param scheme The card scheme being used, or `null` if no specific scheme has been pre-selected.
         * @param posReferenceNumber Optional POS reference, e.g. the order number this payment is associated with.
         * @param storeCard Store card to use for this payment.
         * @param surcharge `true` if amount and POS settings allows the transaction to be surcharged for the exchange, or `false` to never surcharge.
         * @param tipping Tipping settings for the transaction, or `null` if unspecified.
         * @param onAmount Implement to wait for an amount and respond with it before the transaction proceeds.
         * @param callback Handles receiving the success or failure result of the request.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        @Require(Privileges.PURCHASE)
        @WorkerThread
        public fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme?,
            posReferenceNumber: String?,
            @Require(Privileges.STORE_CARD) storeCard: StoreCard?,
            surcharge: Boolean?,
            tipping: Tipping?,
            @HandledThread onAmount: LoyaltyTransactionOnAmount,
            @HandledThread callback: CallerCallback<Transaction>
        ): Request? {
            // Only dcc and requestCode stay null here. process takes the same blocking default as
            // the other short overloads.
            return call(manager, amount, scheme, posReferenceNumber, storeCard, surcharge, tipping, null, Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for a [amount] and a [scheme] being paid.
         *
         * [onAmount] is called to obtain an [Amount] before the transaction proceeds.
         *
         * @param manager Management interface of the library.
         * @param amount The amount being paid.
         * @param scheme The card scheme being used, or `null` if no specific scheme has been pre-selected.
         * @param posReferenceNumber Optional POS reference, e.g. the order number this payment is associated with.
         * @param storeCard Store card to use for this payment.
         * @param surcharge `true` if amount and POS settings allows the transaction to be surcharged for the exchange, or `false` to never surcharge.
         * @param tipping Tipping settings for the transaction, or `null` if unspecified.
         * @param dcc Whether DCC may be offered, or `null` if unspecified.
         * @param process Defines an action's _Process_ behavior after it successfully responds to a message.
         * @param onAmount Implement to wait for an amount and respond with it before the transaction proceeds.
         * @param callback Handles receiving the success or failure result of the request.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        @Require(Privileges.PURCHASE)
        @WorkerThread
        public fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme?,
            posReferenceNumber: String?,
            @Require(Privileges.STORE_CARD) storeCard: StoreCard?,
            surcharge: Boolean?,
            tipping: Tipping?,
            dcc: Boolean?,
            process: Process,
            @HandledThread onAmount: LoyaltyTransactionOnAmount,
            @HandledThread callback: CallerCallback<Transaction>
        ): Request? {
            // process is given explicitly, and only requestCode defaults to null.
            return call(manager, amount, scheme, posReferenceNumber, storeCard, surcharge, tipping, dcc, process, null, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for a [amount] and a [scheme] being paid.
         *
         * [onAmount] is called to obtain an [Amount] before the transaction proceeds.
         *
         * @param manager Management interface of the library.
         * @param amount The amount being paid.
         * @param scheme The card scheme being used, or `null` if no specific scheme has been pre-selected.
         * @param posReferenceNumber Optional POS reference, e.g. the order number this payment is associated with.
         * @param storeCard Store card to use for this payment.
         * @param surcharge `true` if amount and POS settings allows the transaction to be surcharged for the exchange, or `false` to never surcharge.
         * @param tipping Tipping settings for the transaction, or `null` if unspecified.
         * @param dcc Whether DCC may be offered, or `null` if unspecified.
         * @param process Defines an action's _Process_ behavior after it successfully responds to a message.
         * @param requestCode Optional identifier for the new request (defaults to `null` if not specified).
         * @param onAmount Implement to wait for an amount and respond with it before the transaction proceeds.
         * @param callback Handles receiving the success or failure result of the request.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        @Require(Privileges.PURCHASE)
        @WorkerThread
        public fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme?,
            posReferenceNumber: String?,
            @Require(Privileges.STORE_CARD) storeCard: StoreCard?,
            surcharge: Boolean?,
            tipping: Tipping?,
            dcc: Boolean?,
            process: Process,
            requestCode: Long?,
            @HandledThread onAmount: LoyaltyTransactionOnAmount,
            @HandledThread callback: CallerCallback<Transaction>
        ): Request? {
            // The argument order here is the order of purchaseParametersOf, not the order of this
            // signature: dcc comes before surcharge and storeCard comes last. dcc and surcharge
            // are both Boolean?, so swapping them still compiles and quietly sends each flag to
            // the other field. Every amount-based overload ends up here, so this is the only place
            // the loose arguments become a PurchaseParameters.
            return call(manager, purchaseParametersOf(amount, scheme, posReferenceNumber, dcc, surcharge, tipping, storeCard), process, requestCode, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for a [amount] and a [scheme] being paid.
         *
         * [onAmount] is called to obtain an [Amount] before the transaction proceeds.
         *
         * @param manager Management interface of the library.
         * @param amount The amount being paid.
         * @param scheme The card scheme being used, or `null` if no specific scheme has been pre-selected.
         * @param posReferenceNumber Optional POS reference, e.g. the order number this payment is associated with.
         * @param storeCard Store card to use for this payment.
         * @param surcharge `true` if amount and POS settings allows the transaction to be surcharged for the exchange, or `false` to never surcharge.
         * @param tipping Tipping settings for the transaction, or `null` if unspecified.
         * @param dcc Whether DCC may be offered, or `null` if unspecified.
         * @param onAmount Implement to wait for an amount and respond with it before the transaction proceeds.
         * @param callback Handles receiving the success or failure result of the request.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        @Require(Privileges.PURCHASE)
        @WorkerThread
        public fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme?,
            posReferenceNumber: String?,
            @Require(Privileges.STORE_CARD) storeCard: StoreCard?,
            surcharge: Boolean?,
            tipping: Tipping?,
            dcc: Boolean?,
            @HandledThread onAmount: LoyaltyTransactionOnAmount,
            @HandledThread callback: CallerCallback<Transaction>
        ): Request? {
            // This is the dcc overload without a process. It uses the same blocking default as the
            // others and differs from the overload above only by leaving out process.
            return call(manager, amount, scheme, posReferenceNumber, storeCard, surcharge, tipping, dcc, Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, onAmount, callback)
        }
        /**
         * Performs a loyalty transaction for a [amount] being paid.
         *
         * [onAmount] is called to obtain an [Amount] before the transaction proceeds.
         *
         * @param manager Management interface of the library.
         * @param amount The amount being paid.
         * @param onAmount Implement to wait for an amount and respond with it before the transaction proceeds.
         * @param callback Handles receiving the success or failure result of the request.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        @Require(Privileges.PURCHASE)
        @WorkerThread
        public fun call(
            manager: TransactionManager,
            amount: Amount,
            @HandledThread onAmount: LoyaltyTransactionOnAmount,
            @HandledThread callback: CallerCallback<Transaction>
        ): Request? {
            // Without a scheme, no scheme is pre-selected. Every option except the amount is null
            // and the blocking default applies.
            return call(manager, amount, null, null, null, null, null, null, Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, onAmount, callback)
        }

        /**
         * Performs a loyalty transaction for the given [parameters].
         *
         * [amount] is required to respond with an [Amount] to charge before the transaction proceeds.
         * See [LoyaltyTransaction] interface for more context.
         *
         * @param manager Management interface of the library.
         * @param parameters Parameters defining the loyalty purchase.
         * @param process Defines an action's _Process_ behavior after it successfully responds to a message.
         * @param amount Implement to wait for an amount and respond with it before the transaction proceeds.
         * @param callback Handles receiving the success or failure result of the request.
         */
        @Require(Privileges.PURCHASE)
        @JvmStatic
        @WorkerThread
        public fun call(
            manager: TransactionManager,
            parameters: PurchaseParameters,
            process: Process,
            @HandledThread amount: LoyaltyTransactionOnAmount,
            @HandledThread callback: CallerCallback<Transaction>
        ): Request? {
            // Despite its name, amount here is the LoyaltyTransactionOnAmount callback, not an
            // Amount. requestCode is passed as null.
            return call(manager, parameters, process, null, amount, callback)
        }

        /**
         * Performs a loyalty transaction for the given [parameters].
         *
         * [onAmount] is required to respond with an [Amount] to charge before the transaction proceeds.
         * See [LoyaltyTransaction] interface for more context.
         *
         * @param manager Management interface of the library.
         * @param parameters Parameters defining the loyalty purchase.
         * @param process Defines an action's _Process_ behavior after it successfully responds to a message.
         * @param requestCode Optional identifier for the new request (defaults to `null` if not specified).
         * @param onAmount Implement to wait for an amount and respond with it before the transaction proceeds.
         * @param callback Handles receiving the success or failure result of the request.
         */
        @Require(Privileges.PURCHASE)
        @JvmStatic
        @WorkerThread
        public fun call(
            manager: TransactionManager,
            parameters: PurchaseParameters,
            process: Process,
            requestCode: Long?,
            @HandledThread onAmount: LoyaltyTransactionOnAmount,
            @HandledThread callback: CallerCallback<Transaction>
        ): Request? {

            // Every Caller overload ends in this single request creation, so this is where
            // behavior changes for all call paths. The anonymous object is itself a
            // LoyaltyTransaction, which is why it must supply parameters. It also routes each
            // lifecycle event to the caller's callback or onAmount. process and requestCode are
            // passed through unchanged, and a null requestCode stays null.
            return manager.create<Transaction>(requestCode, process, object : RequestCallback<Transaction>(), LoyaltyTransaction, RequestHandlerOnRequest, RequestHandlerOnAbort {

                // This override is needed because the interface getter for parameters always
                // returns null. Without it, amount, dcc, posReferenceNumber, scheme, storeCard,
                // surcharge and tipping would all read as null on the created request object.
                override val parameters: PurchaseParameters = parameters

                override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
                    // This forwards to the onAmount given by the caller with the same request,
                    // token and response. No amount is chosen here. The token is marked
                    // short-lived, so it should be used within this call and not kept.
                    onAmount.onAmount(request, loyaltyToken, response)
                }

                override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
                    // Card data is passed to ClientUtil together with the caller's callback, not
                    // to the LoyaltyTransaction default used by other implementations.
                    callback.onCardData(request, type, cardData)
                }

                override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?) {
                    // Abort handling is passed to ClientUtil, including any awaited response still
                    // open, such as an unanswered onAmount response.
                    callback.onAbort(request, aborted, failure, awaitedResponse)
                }

                override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                    // super runs before the caller's callback, so the base handling of the failure
                    // completes before client code sees it. The callback gets whatever Transaction
                    // the failure carries, together with the failure itself. A non-null failure is
                    // how the callback tells this apart from success.
                    super<RequestCallback>.onFailure(manager, request, failure)
                    callback.invoke(failure.get(Transaction::class.java), failure)
                }

                override fun onRequest(request: Request) {
                    // Request notification is routed through ClientUtil with the caller's
                    // callback, so this type does not decide what the callback sees for it.
                    callback.onRequest(request)
                }

                override fun onSuccess(request: Request, result: Transaction) {
                    // A null failure is what marks this as a success for the callback, and the
                    // same callback also receives failures from onFailure. The result is passed
                    // through as given.
                    callback.invoke(result, null)
                }

                override fun toString(): String {
                    // The description includes requestCode and the full parameters, so logs of
                    // this object show the amount and options of the request.
                    return Await.describe(this, "LoyaltyTransaction.call", requestCode, parameters)
                }

            })

        }

        /**
         * Performs a loyalty transaction for the given [parameters].
         *
         * [amount] is required to respond with an [Amount] to charge before the transaction proceeds.
         *
         * @param manager Management interface of the library.
         * @param parameters Parameters defining the loyalty purchase.
         * @param amount Implement to wait for an amount and respond with it before the transaction proceeds.
         * @param callback Handles receiving the success or failure result of the request.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        @Require(Privileges.PURCHASE)
        @WorkerThread
        public fun call(
            manager: TransactionManager,
            parameters: PurchaseParameters,
            @HandledThread amount: LoyaltyTransactionOnAmount,
            @HandledThread callback: CallerCallback<Transaction>
        ): Request? {
            // Without an explicit process, this uses BLOCKING_UNTIL_REQUEST_WITH_PROCESS, the same
            // default as the amount-based overloads. amount is the onAmount callback, not an
            // Amount.
            return call(manager, parameters, Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, amount, callback)
        }

    }

    /** The amount associated with the transaction. */
    public val amount: Amount? get() = parameters?.amount

    /** `true` if it has been specified that the transaction optionally can be processed as a DCC, `false` if not, or `null` if unspecified. */
    public val dcc: Boolean? get() = parameters?.dcc?.value

    /** The transaction parameters used to produce the transaction. */
    public val parameters: PurchaseParameters? get() = null

    /** The POS reference associated with the transaction, or `null` if unspecified. */
    public val posReferenceNumber: String? get() = parameters?.posReferenceNumber

    /** The preferred card scheme for the transaction, or `null` if unspecified. */
    public val scheme: Scheme? get() = parameters?.scheme

    /** The store card associated with the transaction, or `null` if unspecified. */
    public val storeCard: StoreCard? get() = parameters?.storeCard

    /** `true` if the amount of the transaction should be surcharged given the exchange, `false` if not, or `null` if unspecified. */
    public val surcharge: Boolean? get() = parameters?.surcharge?.value

    /** The tipping settings of the transaction, or `null` if unspecified. */
    public val tipping: Tipping? get() = parameters?.tipping?.value

}
