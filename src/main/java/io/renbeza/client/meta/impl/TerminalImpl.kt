/*
 * Combines the acquirer terminals of one terminal configuration into a single Terminal view and
 * renders that view as text, JSON, CSV or a PersistableBundle. The constructor reorders the
 * acquirer terminals and extends the currencies once. Every aggregate (configurability,
 * supportability, application id maps, policies) is then folded from that ordered set, mostly on
 * first access through unsynchronised lazy properties. Per-processor and per-aid lookups go to the
 * first matching acquirer terminal in that order. Every output format walks the same field list in
 * describeInto, so adding a field there changes JSON, CSV and bundle output together.
 */
package io.renbeza.client.meta.impl

import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.available
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.delegate
import io.renbeza.client.domain.AcquirerAid
import io.renbeza.client.domain.AcquirerTerminal
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.domain.DccPolicy
import io.renbeza.client.domain.LoyaltyPolicy
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.RefundPolicy
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.SurchargePolicy
import io.renbeza.client.domain.Terminal
import io.renbeza.client.domain.defaultCurrency
import io.renbeza.client.domain.processors
import io.renbeza.client.meta.bundle.ProtocolVersions
import io.renbeza.client.meta.dispatch.AidAppendable
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.ClientFailure
import io.renbeza.client.meta.dispatch.ClientRegistry
import io.renbeza.client.meta.dispatch.CsvOutput
import io.renbeza.client.meta.dispatch.ErrorFactory
import io.renbeza.client.meta.dispatch.JsonOutput
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.parseJson
import io.renbeza.client.meta.dispatch.localise
import io.renbeza.client.meta.dispatch.render
import io.renbeza.client.meta.protocol.Protocol
import io.renbeza.client.meta.util.ObjectFormatter
import java.util.Collections
import java.util.Currency
import java.util.Date

/**
 * Equality compares configId, partnerId, the timestamps, the update state and the acquirer
 * terminals; protocol, store and currencies are not compared.
 */
class TerminalImpl(
        val protocol: Protocol,
        configId: String,
        fullyConfigured: Boolean,
        override val partnerId: String?,
        override val store: Store,
        supportedCurrencies: Collection<Currency>,
        acquirerTerminals: Collection<AcquirerTerminal>,
        override val created: Long? = null,
        override val changed: Long? = null,
        val updated: Long? = null,
        private val shouldBeUpdated: ConfigState
) : Terminal, AidAppendable {

    override val configId = configId

    /**
     * Caps configurability: a configuration that is not fully configured can report at most
     * PARTIAL, however complete its acquirer terminals are.
     */
    internal val baseCompatibility: ClientCompatibility = if (fullyConfigured) ClientCompatibility.FULL else ClientCompatibility.PARTIAL

    /**
     * Protocols below the availability check version skip the config id availability check. A NONE
     * configurability is never ready.
     */
    override val ready: Boolean get() = (protocol < ProtocolVersions.availabilityCheck() || configId.available()) && configurability != ClientCompatibility.NONE

    /**
     * True when there are zero or several acquirer terminals, or the single one has no processor,
     * because processor is only set for exactly one terminal.
     */
    override val derived: Boolean get() = processor == null

    // the first default acquirer terminal is ordered first, the rest keep their order
    override val acquirerTerminals: Set<AcquirerTerminal> = run {
        // Only the first terminal flagged as default is moved to the front; later default flags
        // are logged and keep their position. For example, [A, B(default), C(default)] becomes [B,
        // A, C] with one warning naming C and B.
        val defaultTerminal = acquirerTerminals.firstOrNull { it.isDefault }
        val ordered: Set<AcquirerTerminal>
        // No reordering is needed when the default is already first or there is none; toSet keeps
        // the iteration order and drops duplicates.
        if (acquirerTerminals.isEmpty() || defaultTerminal == null || defaultTerminal == acquirerTerminals.first()) {
            ordered = acquirerTerminals.toSet()
        } else {
            val terminals = LinkedHashSet<AcquirerTerminal>()
            ordered = terminals
            terminals.add(defaultTerminal)
            for (acquirerTerminal in acquirerTerminals) {
                if (acquirerTerminal != defaultTerminal) {
                    if (acquirerTerminal.isDefault) {
                        val log = ClientRegistry.current()?.log
                        // The message is built only when level 5 is enabled. A failure while
                        // formatting it is swallowed, so building the terminal does not fail
                        // because of logging.
                        if (log != null && log.isEnabled(5)) {
                            val message = try {
                                log.message("Multiple default acquirer terminals: %s: %s !~ %s", configId, acquirerTerminal, defaultTerminal)
                            } catch (e: Throwable) {
                                null
                            }
                            if (message != null) log.log(5, message)
                        }
                    }
                    terminals.add(acquirerTerminal)
                }
            }
        }
        // The set is fixed at construction; every lazy aggregate below reads this ordered copy,
        // not the constructor argument.
        Collections.unmodifiableSet(ordered)
    }

    /**
     * Collects each non-null terminalId in terminal order. None gives null and exactly one is
     * returned. Two or more throw, even when the ids are equal, because the list is not
     * deduplicated.
     */
    override val id: String? by lazy(LazyThreadSafetyMode.NONE) {
        val list = ArrayList<String>()
        for (acquirerTerminal in this.acquirerTerminals) {
            acquirerTerminal.terminalId?.also {
                list.add(it)
            }
        }
        if (list.isEmpty()) null
        else if (list.size != 1) throw ErrorFactory.of(UnsupportedOperationException("deprecated: use AcquirerTerminal.terminalId"))
        else list.first()
    }

    // record fields

    private val createdDate: Date? by lazy(LazyThreadSafetyMode.NONE) { created?.let(::Date) }

    /**
     * Timestamps are wrapped as Date, read as epoch milliseconds, only when output first needs
     * them; a null timestamp stays null.
     */
    private val changedDate: Date? by lazy(LazyThreadSafetyMode.NONE) { changed?.let(::Date) }

    private val updatedDate: Date? by lazy(LazyThreadSafetyMode.NONE) { updated?.let(::Date) }

    val shouldBeUpdatedValue: ConfigState get() = shouldBeUpdated

    // derived fields

    override val supportedCurrencies: Set<Currency> = Collections.unmodifiableSet(run {
        // The copy keeps the caller's order and appends the store country's currency only if it is
        // missing. For example, [EUR] for a store whose country currency is CHF becomes [EUR,
        // CHF].
        val supportedCurrencies = LinkedHashSet(supportedCurrencies)
        // add the currency of the store's country as supported currency
        val defaultCurrency = store.country.currency()
        if (!supportedCurrencies.contains(defaultCurrency)) supportedCurrencies.add(defaultCurrency)
        supportedCurrencies
    })

    /**
     * NONE whenever no aid is fully supported. Otherwise FULL only if every acquirer terminal is
     * FULL and baseCompatibility is FULL; minOf takes the lower value in ClientCompatibility's
     * order.
     */
    override val configurability: ClientCompatibility by lazy(LazyThreadSafetyMode.NONE) {
        // no supported application ids: NONE
        if (supportedApplicationIds.isEmpty()) ClientCompatibility.NONE else {
            val configurabilities = this.acquirerTerminals
                    .all { it.configurability == ClientCompatibility.FULL }
                    .let {
                        val result = if (it) ClientCompatibility.FULL else ClientCompatibility.PARTIAL
                        result
                    }
            minOf(configurabilities, baseCompatibility)
        }
    }

    // FULL if all acquirer terminals are fully supported, else PARTIAL or NONE from the reported ones, null if none reports any
    override val supportability: ClientCompatibility? by lazy(LazyThreadSafetyMode.NONE) {
        // An empty set counts as all FULL, because 0 == 0, so it yields FULL. Another example:
        // [FULL, null] gives PARTIAL, [NONE, null] gives NONE and [null, null] gives null.
        val supportabilities = this.acquirerTerminals.map { it.supportability }
        when {
            supportabilities.count { it == ClientCompatibility.FULL } == supportabilities.size -> ClientCompatibility.FULL
            supportabilities.any { it != null && it >= ClientCompatibility.PARTIAL } -> ClientCompatibility.PARTIAL
            supportabilities.any { it != null } -> ClientCompatibility.NONE
            else -> null
        }
    }

    /**
     * Groups every configured AcquirerAid by its aid string, picks one per aid through
     * configuredOrNullFor and keeps the keys in sorted order in the resulting map.
     */
    override val configuredApplicationIds: Map<String, AcquirerAid> by lazy(LazyThreadSafetyMode.NONE) {
        this.acquirerTerminals
                .flatMap { it.configuredApplicationIds.values }
                .groupBy { it.aid.aid }
                .map { (aid, configured) -> aid to configuredOrNullFor(configured) }
                .sortedBy { it.first }
                .toMap()
    }

    /**
     * Keeps only fully configurable AcquirerAids, in their natural order. If two terminals share
     * an aid string, toMap keeps the one that sorts last.
     */
    override val supportedApplicationIds: Map<String, Aid> by lazy(LazyThreadSafetyMode.NONE) {
        this.acquirerTerminals
                .flatMap { it.configuredApplicationIds.values }
                .filter { it.configurability == ClientCompatibility.FULL }
                .sorted().toSet().map { f -> f.aid.let { it.aid to it } }
                .toMap()
    }

    // configuration

    override val surchargePolicy: SurchargePolicy by lazy(LazyThreadSafetyMode.NONE) { surchargePolicyOf(this.acquirerTerminals) }

    override val dccPolicy: DccPolicy by lazy(LazyThreadSafetyMode.NONE) { dccPolicyOf(this.acquirerTerminals) }

    override val loyaltyPolicy: LoyaltyPolicy by lazy(LazyThreadSafetyMode.NONE) { loyaltyPolicyOf(this.acquirerTerminals) }

    override val refundPolicy: RefundPolicy by lazy(LazyThreadSafetyMode.NONE) { refundPolicyOf(this.acquirerTerminals) }

    override val cancellationPolicy: CancellationPolicy by lazy(LazyThreadSafetyMode.NONE) { cancellationPolicyOf(this.acquirerTerminals) }

    /**
     * A processor is only reported for exactly one acquirer terminal; with several there is no
     * single answer, so the result is null.
     */
    override val processor: PaymentProcessor? get() = if (acquirerTerminals.size == 1) acquirerTerminals.single().processor else null

    // prefers the first fully configured one in sorted order
    private fun configuredOrNullFor(configured: List<AcquirerAid>): AcquirerAid {
        // A single candidate is returned at once and is not logged; duplicates are resolved and
        // logged at level 6.
        if (configured.size == 1) return configured.first()
        val sorted = configured.sorted()
        // Falls back to the first one in sorted order when none is FULL.
        val chosen = sorted.firstOrNull { it.configurability == ClientCompatibility.FULL } ?: sorted.first()
        val log = ClientRegistry.current()?.log
        if (log != null && log.isEnabled(6)) {
            val message = try {
                log.message("Multiple acquirer terminals with same supported aid, using: %s !~ %s", chosen, sorted)
            } catch (e: Throwable) {
                null
            }
            if (message != null) log.log(6, message)
        }
        return chosen
    }

    override fun acquirerTerminal(processor: PaymentProcessor?): AcquirerTerminal? {
        // A null processor never matches, even if some acquirer terminal has a null processor;
        // otherwise the first match in the ordered set wins.
        return if (processor == null) null else acquirerTerminals.find { it.processor == processor }
    }

    /**
     * Resolves through configuredOrNull, so the answer is the first acquirer terminal, in set
     * order, that has the aid configured.
     */
    override fun acquirerTerminal(aid: String?): AcquirerTerminal? = configuredOrNull(aid)?.acquirerTerminal

    /**
     * Each per-processor accessor returns null when no acquirer terminal has that processor,
     * rather than falling back to the aggregate policy.
     */
    override fun surchargePolicy(processor: PaymentProcessor?): SurchargePolicy? = acquirerTerminal(processor)?.surchargePolicy

    override fun dccPolicy(processor: PaymentProcessor?): DccPolicy? = acquirerTerminal(processor)?.dccPolicy

    override fun loyaltyPolicy(processor: PaymentProcessor?): LoyaltyPolicy? = acquirerTerminal(processor)?.loyaltyPolicy

    override fun refundPolicy(processor: PaymentProcessor?): RefundPolicy? = acquirerTerminal(processor)?.refundPolicy

    override fun cancellationPolicy(processor: PaymentProcessor?): CancellationPolicy? = acquirerTerminal(processor)?.cancellationPolicy

    override fun configuredApplicationIds(processor: PaymentProcessor?): Map<String, AcquirerAid>? = acquirerTerminal(processor)?.configuredApplicationIds

    override fun supportedApplicationIds(processor: PaymentProcessor?): Map<String, Aid>? = acquirerTerminal(processor)?.supportedApplicationIds

    /**
     * Aids with no configured acquirer terminal are skipped. A terminal serving several of the
     * aids is added once per aid, so the list can hold duplicates before loyaltyPolicyOf folds it.
     */
    fun loyaltyPolicyFor(applicationIds: Collection<Aid>): LoyaltyPolicy {
        val terminals = ArrayList<AcquirerTerminal>()
        for (applicationId in applicationIds) {
            acquirerTerminal(applicationId.aid)?.also {
                terminals.add(it)
            }
        }
        return loyaltyPolicyOf(terminals)
    }

    override fun configured(aid: String?): AcquirerAid {
        // The failure message lists the keys of configuredApplicationIds, which forces that lazy
        // map to be computed.
        return configuredOrNull(aid) ?: throw ClientFailure(code = 320, detailedCode = 1016,
                message = "!configured: $aid != ${configuredApplicationIds.keys}").asFailureException()
    }

    override fun configuredOrNull(aid: String?): AcquirerAid? {
        for (acquirerTerminal in acquirerTerminals) {
            // Returns the first acquirer terminal's match in set order, which can differ from the
            // entry chosen for configuredApplicationIds when several terminals configure the same
            // aid.
            acquirerTerminal.configuredOrNull(aid)?.let { return it }
        }
        return null
    }

    override fun supported(aid: String?): Aid {
        return supportedOrNull(aid) ?: throw ClientFailure(code = 320, detailedCode = 1016,
                message = "!supported: $aid != ${supportedApplicationIds.keys}").asFailureException()
    }

    override fun supportedOrNull(aid: String?): Aid? {
        for (acquirerTerminal in acquirerTerminals) {
            // Asks each acquirer terminal in order rather than reading supportedApplicationIds, so
            // the first terminal wins here, while the map keeps the last in sorted order.
            acquirerTerminal.supportedOrNull(aid)?.let { return it }
        }
        return null
    }

    override fun supportedAction(action: Action<*>): ClientCompatibility? {
        // Folded the same way as supportability: an empty set yields FULL, and null answers count
        // only when no terminal gives a non-null one.
        val compatibilities = acquirerTerminals.map { it.supportedAction(action) }
        return when {
            compatibilities.count { it == ClientCompatibility.FULL } == compatibilities.size -> ClientCompatibility.FULL
            compatibilities.any { it != null && it >= ClientCompatibility.PARTIAL } -> ClientCompatibility.PARTIAL
            compatibilities.any { it != null } -> ClientCompatibility.NONE
            else -> null
        }
    }

    override fun iterator(): Iterator<AcquirerTerminal> = acquirerTerminals.iterator()

    override fun <T> appendTo(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> =
            describeInto(builder, this, alternate, index)

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? {
        // Dispatches on the delegated base type, so localised wrappers of a base type take the
        // same branch.
        when (type.delegate()) {
            OutputTypes.STRING       -> if (!alternate) return toText() as T?
            OutputTypes.SHORT_STRING -> return summaryString(this) as T?
            OutputTypes.JSON         -> return if (!alternate && type !is LocalisedOutputType<*>)
                getJson() as T? else toJson(this, type as OutputType<String>, alternate) as T?
            OutputTypes.JSON_OBJECT  -> return toOutput(OutputTypes.JSON.localise(type), alternate, index, logLevel, tag).parseJson() as T?
            OutputTypes.CSV          -> return toStringOutput(this, type as OutputType<String>, alternate, index) as T?
            OutputTypes.BUNDLE       -> return toBundle(this, type as OutputType<PersistableBundle>, alternate) as T?
            else                     -> return type.render(this, alternate, index, logLevel, tag)
        }
        // Reached only for STRING with alternate set, which returns the short summary instead of
        // the full text.
        return summaryString(this) as T?
    }

    override fun toString(): String = toText()

    fun toText(): String = textLazy

    /**
     * Computed once from debugString and never refreshed, which is sound because every input is
     * fixed or lazily fixed.
     */
    private val textLazy: String by lazy(LazyThreadSafetyMode.NONE) { debugString(this) }

    fun getJson(): String = jsonLazy

    /**
     * Cached default JSON used by getJson and the plain JSON branch of toOutput.
     */
    private val jsonLazy: String by lazy(LazyThreadSafetyMode.NONE) { toJson(this, OutputTypes.JSON, false) }

    override fun equals(other: Any?): Boolean {
        if (other !is TerminalImpl) return false
        if (this === other) return true
        return configId == other.configId
                && partnerId == other.partnerId
                && created == other.created
                && changed == other.changed
                && updated == other.updated
                && shouldBeUpdated == other.shouldBeUpdated
                && acquirerTerminals == other.acquirerTerminals
    }

    /**
     * Uses only configId, which equal objects always share, so it stays consistent with equals.
     */
    override fun hashCode(): Int {
        return configId.hashCode()
    }

    companion object {

        /**
         * Field order here is the order in every JSON, CSV and bundle output. Policies and
         * configured aids are always added with alternate set. The supportedApplicationIds entry
         * carries a predicate that is true only when its size differs from
         * configuredApplicationIds'.
         */
        private fun <T> describeInto(output: OutputBuilder<T>, terminal: TerminalImpl, alternate: Boolean, index: Int? = null): OutputBuilder<T> =
                output
                        .add("configId", terminal.configId)
                        .add("partnerId", terminal.partnerId, false)
                        .add("ready", terminal.ready)
                        .add("created", terminal.createdDate, false, alternate)
                        .add("changed", terminal.changedDate, false, alternate)
                        .add("updated", terminal.updatedDate, false, alternate)
                        .add("shouldBeUpdated", terminal.shouldBeUpdated, alternate = alternate)
                        .add("configurability", terminal.configurability)
                        .add("supportability", terminal.supportability)
                        .add("store", terminal.store, false)
                        .add("surchargePolicy", terminal.surchargePolicy, alternate = true)
                        .add("dccPolicy", terminal.dccPolicy, alternate = true)
                        .add("loyaltyPolicy", terminal.loyaltyPolicy, alternate = true)
                        .add("refundPolicy", terminal.refundPolicy, alternate = true)
                        .add("cancellationPolicy", terminal.cancellationPolicy, alternate = true)
                        .add("defaultCurrency", terminal.defaultCurrency(), false)
                        .add("supportedCurrencies", terminal.supportedCurrencies)
                        .add("configuredApplicationIds", terminal.configuredApplicationIds, alternate = true)
                        .add("supportedApplicationIds", terminal.supportedApplicationIds) { it.size != terminal.configuredApplicationIds.size }
                        .add("acquirerTerminals", terminal.acquirerTerminals)
                        .add("derived", terminal.derived)

        /**
         * The last argument is true when the terminal is not ready or its update state is at or
         * above SHOULD_BE_UPDATED; summaryString passes the same flag with only configId as data.
         */
        private fun debugString(terminal: TerminalImpl): String {
            return ObjectFormatter.format(terminal, "Terminal", arrayOf(
                    terminal.configId,
                    terminal.partnerId,
                    terminal.processors(),
                    terminal.supportedApplicationIds.values
            ), !terminal.ready || terminal.shouldBeUpdated >= ConfigState.SHOULD_BE_UPDATED)
        }

        private fun summaryString(terminal: TerminalImpl): String {
            return ObjectFormatter.format(terminal, "Terminal",
                    arrayOf(terminal.configId), !terminal.ready || terminal.shouldBeUpdated >= ConfigState.SHOULD_BE_UPDATED)
        }

        private fun toJson(terminal: TerminalImpl, type: OutputType<String>, alternate: Boolean): String =
                describeInto(JsonOutput(type), terminal, alternate).build()

        /**
         * The index is passed both to CsvOutput and to describeInto, unlike the JSON and bundle
         * paths, which use no index.
         */
        private fun toStringOutput(terminal: TerminalImpl, type: OutputType<String>, alternate: Boolean, index: Int?): String =
                describeInto(CsvOutput(type, index), terminal, alternate, index).build()

        private fun toBundle(terminal: TerminalImpl, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle =
                describeInto(BundleOutput(type), terminal, alternate).build()
    }
}
