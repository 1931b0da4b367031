/*
 * Converts transactions and batches between domain objects and PersistableBundle, in both
 * directions. toBundle and fromBundle must agree on every key, and batchesBundle and batches
 * likewise. Lists go through itemsBundle and items: each element is encoded or decoded on its own.
 * Enumerated names are read back through named, which falls back to Enums.valueOf. Optional
 * numbers and booleans are written only when present, and are read back only if their key exists.
 */
package io.renbeza.client.meta.bundle

import android.os.PersistableBundle
import io.renbeza.client.Entity
import io.renbeza.client.Tier
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Batch
import io.renbeza.client.meta.impl.BatchImpl
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.PaymentProcessors
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionCvm
import io.renbeza.client.domain.TransactionState
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.meta.impl.DccQuote
import io.renbeza.client.meta.impl.TipRecord
import io.renbeza.client.meta.impl.TransactionImpl

/**
 * Transactions as they travel in the result chunk of a transaction request: an amount and the aid
 * read as the arguments and the card data event carry them ([ActionPayloads]), enumerated values by name (a name this SDK does not know as an
 * [UnknownValue]), tip and dcc as bundles of their own and a list as items ([itemsBundle]).
 * The store is not encoded; the client passes the one it is configured with. Absent values stay
 * absent.
 */
object TransactionBundleCodec {

    /**
     * A null string field is stored as a null value and comes back as null. Optional primitives
     * are skipped instead, because a getter returns 0 or false for a missing key.
     */
    fun toBundle(transaction: Transaction): PersistableBundle = PersistableBundle().apply {
        putString("entity", transaction.entity.name)
        putString("requestId", transaction.requestId)
        // Stored as text from toString and read back by BatchType.of in fromBundle.
        putString("batchType", transaction.batchType?.toString())
        putString("processor", transaction.processor?.name)
        putLong("storeId", transaction.storeId)
        putString("terminalId", transaction.terminalId)
        putString("acquirerStoreId", transaction.acquirerStoreId)
        putString("posReferenceNumber", transaction.posReferenceNumber)
        putString("partialPan", transaction.partialPan)
        // Type and state are stored by name. On read, named turns a name not among the known
        // constants into an UnknownValue proxy rather than failing.
        putString("type", transaction.type.name)
        putString("state", transaction.state.name)
        putPersistableBundle("aid", ActionPayloads.aidBundle(transaction.aid))
        // The scheme is written as its id plus its name, and only when there is one. fromBundle
        // tests for the "scheme" key, since getInt would give 0 for a missing scheme.
        transaction.scheme?.let { putInt("scheme", it.id); putString("schemeName", it.name) }
        putAmount("amount", transaction.amount)
        putString("cvm", transaction.cvm.name)
        // The tip gets its own nested bundle, so its "amount" key does not clash with the
        // transaction's top-level "amount".
        transaction.tip?.let { tip ->
            putPersistableBundle("tip", PersistableBundle().apply { putAmount("amount", tip.amount); putString("employeeReference", tip.employeeReference) })
        }
        transaction.dcc?.let { dcc ->
            putPersistableBundle("dcc", PersistableBundle().apply {
                putAmount("amount", dcc.amount)
                putString("provider", dcc.provider)
                putDouble("exchangeRate", dcc.exchangeRate)
                putString("exchangeRateSource", dcc.exchangeRateSource)
                putLong("exchangeRateDate", dcc.exchangeRateDate)
                // Markup is optional and is written only when non-null. fromBundle checks
                // containsKey("markup") so that an absent markup stays null instead of 0.0.
                dcc.markup?.let { putDouble("markup", it) }
            })
        }
        putLong("date", transaction.date)
        // Skipped when null. fromBundle turns a missing key back into null rather than false.
        transaction.cardStored?.let { putBoolean("cardStored", it) }
        transaction.surcharge?.let { putLong("surcharge", it) }
        putString("origin", transaction.origin.name)
        putPersistableBundle("appData", transaction.appData)
        putString("batchNumber", transaction.batchNumber)
        putString("auditNumber", transaction.auditNumber)
        putString("par", transaction.par)
        putPersistableBundle("posData", transaction.posData)
        transaction.loyaltyToken?.let { putPersistableBundle("loyaltyToken", ActionPayloads.loyaltyTokenBundle(it)) }
    }

    /**
     * The store comes from the caller. Entity, type, state, aid, amount, cvm and origin are
     * required: a missing key throws at its !!. For cvm, Enums.valueOf on an enum type throws when
     * the name is unknown, and on an interface type it returns a proxy.
     */
    fun fromBundle(bundle: PersistableBundle, store: Store?): TransactionImpl = TransactionImpl(
        entity = Entity.valueOf(bundle.getString("entity")!!),
        requestId = bundle.getString("requestId"),
        batchType = BatchType.of(bundle.getString("batchType")),
        processor = bundle.getString("processor")?.let { named(it, PaymentProcessors.values(), PaymentProcessor::class.java) },
        store = store,
        storeId = bundle.getLong("storeId"),
        terminalId = bundle.getString("terminalId"),
        acquirerStoreId = bundle.getString("acquirerStoreId"),
        posReferenceNumber = bundle.getString("posReferenceNumber"),
        partialPan = bundle.getString("partialPan"),
        type = named(bundle.getString("type")!!, TransactionTypes.values(), TransactionType::class.java),
        state = named(bundle.getString("state")!!, TransactionStates.values(), TransactionState::class.java),
        aid = ActionPayloads.aid(bundle.getPersistableBundle("aid")!!),
        scheme = if (bundle.containsKey("scheme")) Scheme.of(bundle.getInt("scheme"), bundle.getString("schemeName")) else null,
        amount = bundle.getAmount("amount")!!,
        cvm = Enums.valueOf(bundle.getString("cvm")!!, TransactionCvm::class.java),
        tip = bundle.getPersistableBundle("tip")?.let { TipRecord(it.getAmount("amount")!!, it.getString("employeeReference")) },
        dcc = bundle.getPersistableBundle("dcc")?.let {
            // A missing provider or rate source becomes an empty string. A missing exchangeRate or
            // exchangeRateDate reads as 0.
            DccQuote(it.getAmount("amount")!!, it.getString("provider").orEmpty(), it.getDouble("exchangeRate"), it.getString("exchangeRateSource").orEmpty(),
                it.getLong("exchangeRateDate"), if (it.containsKey("markup")) it.getDouble("markup") else null)
        },
        date = bundle.getLong("date"),
        cardStored = if (bundle.containsKey("cardStored")) bundle.getBoolean("cardStored") else null,
        surcharge = if (bundle.containsKey("surcharge")) bundle.getLong("surcharge") else null,
        origin = Tier.valueOf(bundle.getString("origin")!!),
        appData = bundle.getPersistableBundle("appData"),
        batchNumber = bundle.getString("batchNumber").orEmpty(),
        auditNumber = bundle.getString("auditNumber").orEmpty(),
        par = bundle.getString("par"),
        posData = bundle.getPersistableBundle("posData"),
        loyaltyToken = bundle.getPersistableBundle("loyaltyToken")?.let { ActionPayloads.loyaltyToken(it) },
    )

    /**
     * Each transaction is encoded by toBundle, then the results are wrapped as items. list
     * reverses this, giving every decoded transaction the same store.
     */
    fun listBundle(transactions: List<Transaction>): PersistableBundle = itemsBundle(transactions.map(::toBundle))

    fun list(bundle: PersistableBundle, store: Store?): List<TransactionImpl> = items(bundle).map { fromBundle(it, store) }

    /** The batches of the app, as items. */
    fun batchesBundle(batches: List<Batch>): PersistableBundle = itemsBundle(batches.map { batch ->
        PersistableBundle().apply {
            putString("batchNumber", batch.batchNumber)
            putLong("date", batch.date)
            putAmount("amount", batch.amount)
            batch.surcharges?.let { putAmount("surcharges", it) }
            batch.tips?.let { putAmount("tips", it) }
            // Null when there is no batch type or it has no type. batches reads this back through
            // BatchType.Types.of.
            putString("batchType", batch.batchType?.type?.toString())
        }
    })

    /**
     * batchNumber and amount must be present, or the !! throws. Surcharges and tips come back null
     * when their keys are missing.
     */
    fun batches(bundle: PersistableBundle): List<BatchImpl> = items(bundle).map {
        BatchImpl(it.getString("batchNumber")!!, it.getLong("date"), it.getAmount("amount")!!, it.getAmount("surcharges"), it.getAmount("tips"),
            BatchType.Types.of(it.getString("batchType")))
    }

    /** An amount as the arguments carry it. */
    private fun PersistableBundle.putAmount(key: String, amount: Amount) = ActionPayloads.run { putArgument(key, amount) }

    /**
     * Gives null when the key is missing, so callers use !! only for required amounts.
     */
    private fun PersistableBundle.getAmount(key: String): Amount? = getPersistableBundle(key)?.let { ActionPayloads.amount(it) }

    /** The known constant named [name], else an unknown value of [type]. */
    private fun <T> named(name: String, known: Array<out T>, type: Class<T>): T =
        known.firstOrNull { (it as Enum<*>).name == name } ?: Enums.valueOf(name, type)
}
