/*
 * Keeps a receipt's fields in an insertion-ordered map from normalised field name to FieldValue,
 * and turns raw dates, amounts, currencies and numbers into locale text through an optional
 * Formats localiser. The formatting write paths go through formatField and then putLocalisedValue,
 * which bumps revision when the stored entry changes. Entries stored before a localiser is known
 * stay unlocalised, keeping their raw name and value, and attach later re-runs putAllFields so
 * they get formatted. Readers look entries up by normalised key and fall back to the key with
 * underscores turned into spaces, while resolve chooses between a default, a label and the value
 * for a Field2.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.Field2
import io.renbeza.client.meta.receipt.Optional
import io.renbeza.client.meta.receipt.ReceiptLayout
import io.renbeza.client.meta.receipt.Style.StateKey
import io.renbeza.client.meta.receipt.VarTrait
import java.util.Currency
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Objects

/**
 * The localiser is optional; without it formatField stores raw values unlocalised. strict is only
 * held here and passed on to copies.
 */
class LocalisedFields @JvmOverloads constructor(
    val locale: Locale,
    val transactionState: Flag,
    val states: Set<StateKey>? = null,
    data: Map<out String?, FieldValue?>? = null,
    val strict: Boolean? = false,
    val delegate: ValueFormatter? = null,
    localiser: Formats? = null,
) : Iterable<String>,
    ValueFormatter {

    /**
     * After construction only attach replaces this, and only when it is still null or is the same
     * object.
     */
    var localiser: Formats? = localiser
        private set
    /**
     * Declared before the init block because putAllFields in init writes into it; the
     * LinkedHashMap keeps insertion order for iteration, key lists and toString.
     */
    private val fields: MutableMap<String, FieldValue> = LinkedHashMap()

    /**
     * Counts changes made through putLocalisedValue; putField and removeField write straight to
     * the map and leave it unchanged.
     */
    @Volatile
    var revision = 0

    init {
        if (states != null) {
            for (state in states) {
                // Rejects any state that is itself a Flag, so the flag arrives only through
                // transactionState; the message is "!" followed by the state.
                if (state is Flag) {
                    throw IllegalArgumentException("!$state")
                }
            }
        }
        // Incoming data passes through putAllFields, so entries not yet localised are formatted
        // with the localiser given here.
        if (data != null) {
            putAllFields(data)
        }
    }

    /**
     * Takes the locale from the localiser, so the two cannot disagree; strict defaults to null
     * here but to false in the primary constructor.
     */
    @JvmOverloads
    constructor(
        localiser: Formats,
        transactionState: Flag = Flag.UNKNOWN,
        states: Set<StateKey>? = null,
        data: Map<out String?, FieldValue?>? = null,
        strict: Boolean? = null,
        delegate: ValueFormatter? = null,
    ) : this(localiser.locale, transactionState, states, data, strict, delegate, localiser)

    val rtl: Boolean = isRtl(locale)

    val ltr: Boolean = !rtl

    fun setNames(fieldNames: Map<String?, String?>?): LocalisedFields {
        if (fieldNames != null) {
            for ((key, value) in fieldNames) {
                if (key != null) {
                    setName(key, value)
                }
            }
        }
        return this
    }

    /**
     * Keeps the entry's current value: a localised entry passes on its value text, an unlocalised
     * one its raw value, and isLocalised and format carry over. With no entry, it stores a
     * localised FieldValue with this name and a null value. A null name changes nothing.
     */
    fun setName(field: String, name: String?): LocalisedFields {
        if (name != null) {
            putLocalisedValue(
                field,
                getField(field)
                    ?.let { FieldValue(name, if (it.isLocalised) it.value else it.rawValue, it.isLocalised, it.format) }
                    ?: FieldValue(name, null, true)
            )
        }
        return this
    }

    /**
     * Stores the value as a localised FieldValue with no name; a null value removes the key
     * instead.
     */
    fun putField(field: VarTrait, value: String?) {
        val key = field.text.normalizeFieldName()
        if (value == null) {
            fields.remove(key)
        } else {
            fields[key] = FieldValue(value)
        }
    }

    fun removeField(field: VarTrait) {
        fields.remove(field.text.normalizeFieldName())
    }

    /**
     * Returns, in map order, the keys held here that the template has no block for; missingKeys
     * makes the reverse check.
     */
    fun extraKeys(template: ReceiptLayout): List<String> {
        val list = LinkedList<String>()
        val blockKeys = template.blockNames
        for (key in fields.keys) {
            if (!blockKeys.contains(key)) {
                list.add(key)
            }
        }
        return list
    }

    fun missingKeys(template: ReceiptLayout): List<String> {
        val list = LinkedList<String>()
        for (key in template.blockNames) {
            if (!fields.containsKey(key)) {
                list.add(key)
            }
        }
        return list
    }

    /**
     * isLocalised follows value != null, so a null value gives an unlocalised entry with a null
     * raw value, whose value reads back as "".
     */
    fun putLocalised(
        field: String,
        name: String?,
        format: FieldFormat,
        value: String?,
    ): LocalisedFields {
        return putLocalisedValue(
            field,
            FieldValue(name, value, (value != null), format)
        )
    }

    fun putIncluded(field: String, value: String?): LocalisedFields {
        return putLocalised(field, null, FieldFormat.INCLUDE, value)
    }

    fun putNamed(field: String, name: Any?, value: Any?): LocalisedFields {
        return putLocalisedValue(
            field,
            formatField(field, name, value, FieldFormat.INCLUDE)
        )
    }

    fun putFormatted(field: String, value: Any?, format: FieldFormat): LocalisedFields {
        return putLocalisedValue(
            field,
            formatField(field, null, value, format)
        )
    }

    /**
     * Chooses a rule by field name: exact names for dates, times and the DCC fields, prefixes for
     * AMOUNT, MONETARY_VALUE and CURRENCY, and value type otherwise. The result counts as
     * localised only when a localiser is present, except that a null value always becomes
     * localised empty text.
     */
    override fun formatField(
        field: String,
        name: Any?,
        value: Any?,
        format: FieldFormat,
    ): FieldValue {
        // This local shadows the locale property: it holds the Formats localiser, and null means
        // no formatting takes place.
        val locale: Formats? = localiser
        var formattedName: Any? = name
        var formattedValue: Any? = value

        // a missing value counts as localised empty text
        val localised: Boolean = if (formattedValue == null) {
            formattedValue = ""
            true
        } else when {
            field == "DATE" || field == "DCC_EXCHANGE_RATE_DATE" -> {
                if (locale == null) {
                    false
                } else {
                    // A Date or number becomes epoch millis and then formatDate text, and a String
                    // stays as given. A Timestamp is formatted here with its own zone and so
                    // passes through as a String. Any other type ends as a null value.
                    val time: Any? = when (formattedValue) {
                        is Date -> formattedValue.time
                        is Number -> formattedValue.toLong()
                        is String -> formattedValue
                        is Formats.Timestamp -> locale.formatDate(formattedValue.time, formattedValue.zoneFor(locale))
                        else -> null
                    }
                    formattedValue = (time as? Long)?.let { locale.formatDate(it) } ?: (time as? String)

                    true
                }
            }
            field == "TIME" -> {
                if (locale == null) {
                    false
                } else {
                    val time: Any? = when (formattedValue) {
                        is Date -> formattedValue.time
                        is Number -> formattedValue.toLong()
                        is String -> formattedValue
                        is Formats.Timestamp -> locale.formatTime(formattedValue.time, formattedValue.zoneFor(locale))
                        else -> null
                    }
                    formattedValue = (time as? Long)?.let { locale.formatTime(it) } ?: (time as? String)

                    true
                }
            }
            // This is a prefix test, so names such as AMOUNT_TOTAL land here too; a value that is
            // not a Formats.Amount is replaced by null.
            field.startsWith("AMOUNT") -> {
                if (locale != null) {
                    formattedValue = if (formattedValue !is Formats.Amount) null else {
                        locale.formatAmount(formattedValue)
                    }
                }
                (locale != null)
            }
            field.startsWith("MONETARY_VALUE") -> {
                if (locale != null) {
                    formattedValue = if (formattedValue !is Formats.Amount) null else {
                        locale.format(formattedValue.value, formattedValue.currency, 0)
                    }
                }
                (locale != null)
            }
            // Runs even without a localiser, but then the value becomes null; a String that
            // Currency.getInstance rejects also gives null.
            field.startsWith("CURRENCY") -> {
                val currency: Currency? = when (formattedValue) {
                    is Currency -> formattedValue
                    is Formats.Amount -> formattedValue.currency
                    is String -> formattedValue.tryOrNull { Currency.getInstance(it) }
                    else -> null
                }
                formattedValue = currency?.let { locale?.formatCurrency(it) }

                (locale != null)
            }
            field == "DCC_MARKUP" -> {
                if (locale == null) {
                    false
                } else {
                    // Numbers and numeric strings are read as Double; a string that fails to parse
                    // gives a null value, not an exception.
                    val markup: Double? = when (formattedValue) {
                        is Number -> formattedValue.toDouble()
                        is String -> formattedValue.tryOrNull { it.toDouble() }
                        else -> null
                    }

                    formattedValue = markup?.let { locale.formatMarkup(it) }

                    true
                }
            }
            field == "DCC_EXCHANGE_RATE" -> {
                if (locale == null) {
                    false
                } else {
                    val rate: Double? = when (formattedValue) {
                        is Number -> formattedValue.toDouble()
                        is String -> formattedValue.tryOrNull { it.toDouble() }
                        else -> null
                    }

                    formattedValue = rate?.let { locale.formatDouble(it) }

                    true
                }
            }
            else -> {
                if (locale == null) {
                    false
                } else {
                    // Types not named above go first to the delegate, with the caller's original
                    // name and value.
                    if (formattedValue is Formats.Timestamp) {
                        formattedValue = locale.formatDate(formattedValue.time, formattedValue.zoneFor(locale))
                    }
                    else if (formattedValue is Formats.Amount) {
                        formattedValue = locale.formatAmount(formattedValue)
                    }
                    else if (formattedValue is Currency) {
                        formattedValue = locale.formatCurrency(formattedValue)
                    }
                    else if (formattedValue is Float) {
                        formattedValue = locale.formatDouble(formattedValue.toDouble())
                    }
                    else if (formattedValue is Double) {
                        formattedValue = locale.formatDouble(formattedValue)
                    }
                    else {
                        if (delegate != null) {
                            try {
                                // The delegate's result is returned as it is, skipping the name
                                // localisation below; if the delegate throws, the localiser's
                                // formatValue is used instead.
                                return delegate.formatField(field, name, value, format)
                            } catch (e: Throwable) {
                                // falls back to the localiser below
                            }
                        }
                        formattedValue = locale.formatValue(field, formattedValue)
                    }

                    true
                }
            }
        }

        // Replaces the name only when formatName gives a non-null result. This runs on every path
        // except the delegate's return, whether or not the value was localised.
        if (locale != null) {
            val localisedName = locale.formatName(field, formattedName)
            if (localisedName != null) {
                formattedName = localisedName
            }
        }
        return FieldValue(formattedName, formattedValue, localised, format)
    }

    /**
     * The given localiser only chooses the fields; unlocalised entries are still formatted with
     * this object's own localiser.
     */
    fun applyTemplate(localiser: Formats, template: ReceiptLayout? = null): LocalisedFields {
        val fields = localiser.fieldsFor(template)
        putAllFields(fields)
        return this
    }

    fun putWithName(
        field: String,
        name: Any?,
        format: FieldFormat,
        value: Any?,
    ): LocalisedFields {
        return putLocalisedValue(
            field,
            formatField(field, name, value, format)
        )
    }

    fun putWithFormat(field: String, value: String?, format: FieldFormat): LocalisedFields {
        return putLocalised(field, null, format, value)
    }

    fun put(field: String, value: Any?): LocalisedFields {
        return putFormatted(field, value, FieldFormat.INCLUDE)
    }

    fun putNamedString(field: String, name: String?, value: String?): LocalisedFields {
        return putLocalised(field, name, FieldFormat.INCLUDE, value)
    }

    /**
     * Skips null keys and null values. Entries already localised are stored unchanged; the others
     * are formatted again from their raw name, raw value and format under the normalised key.
     */
    fun putAllFields(other: Map<out String?, FieldValue?>): LocalisedFields {
        for ((field, localised: FieldValue?) in other) {
            if (field != null && localised != null) {
                val key: String = field.normalizeFieldName()
                putLocalisedValue(
                    key,
                    if (localised.isLocalised) localised
                    else formatField(key, localised.rawName, localised.rawValue, localised.format)
                )
            }
        }
        return this
    }

    fun putLocalisedValue(field: String, localised: FieldValue): LocalisedFields {
        // The key is normalised as reads normalise it. Revision only grows when the stored entry is new or differs by
        // FieldValue.equals (name, value, isLocalised, raw name, raw value, format).
        val overwritten = fields.put(field.normalizeFieldName(), localised)
        // Compares with FieldValue.equals, so storing an equal entry, even as a different object,
        // leaves revision unchanged; put returns null for a new key, and that always counts as a
        // change.
        if (overwritten != localised) {
            revision++
        }
        return this
    }

    /** Applies [block] to this value, or gives null when the value is null or the block throws. */
    inline fun <S, T> S?.tryOrNull(block: (S) -> T): T? {
        if (this != null) {
            try {
                return block(this)
            } catch (e: Throwable) {
                return null
            }
        }
        return null
    }

    /**
     * For example, "CARD_TYPE" becomes "CARD TYPE"; this is the fallback wherever a field has no
     * name to show.
     */
    fun underscoresToSpaces(s: String): String {
        return s.replace("_", " ")
    }

    fun getText(key: String): String {
        val field = getField(key)
        var name = field?.name
        if (name == null) {
            name = underscoresToSpaces(key)
        }
        return name
    }

    fun getValueOr(key: String, defaultValue: String): String {
        val field = getField(key)
        return field?.value ?: defaultValue
    }

    /**
     * Returns the display value, not rawValue, so an entry stored unlocalised gives "" here rather
     * than null.
     */
    fun getRawValue(key: String): String? {
        val field = getField(key)
        return field?.value
    }

    /**
     * This is the map's live key view, so later writes show through it.
     */
    fun getKeys(): Set<String> {
        return fields.keys
    }

    fun valueOf(field: Field2): String? {
        return resolve(field, null)?.first
    }

    /**
     * Checks in order: a key not stored gives null; a default given with an evaluated format wins;
     * a mandatory field gives its label, flagged true only for INCLUDE_EVAL; otherwise the value.
     * The Boolean is false on every other path.
     */
    fun resolve(field: Field2, defaultValue: String?): Pair<String?, Boolean>? {
        val key: String = field.name.normalizeFieldName()

        if (!fields.containsKey(key)) {
            return null
        }

        val fieldValue = getField(key)
        if (fieldValue == null) {
            if (field.isMandatory || field.hasFlag(Optional)) {
                return null
            }
            return underscoresToSpaces(key) to false
        }

        val value = fieldValue.value
        val label = fieldValue.label
        val format = fieldValue.type

        if (defaultValue != null && format.isEvaluated()) {
            return defaultValue to false
        }

        if (field.isMandatory) {
            return label to (format == FieldFormat.INCLUDE_EVAL)
        }

        // A null value gives null for an Optional field and the spaced key otherwise, for example
        // "TIP_AMOUNT" gives "TIP AMOUNT".
        val text =
            if (value == null) {
                if (field.hasFlag(Optional)) {
                    null
                } else {
                    underscoresToSpaces(key)
                }
            } else {
                value
            }

        return text to false
    }

    /**
     * Tries ident before key and then the default. Because getRawValue gives "" for an unlocalised
     * entry, such an entry under ident ends the chain with "" instead of falling through.
     */
    fun valueOrDefault(key: String, ident: String?, defaultValue: String): String {
        val value = ident?.let { getRawValue(it) }
            ?: getRawValue(key)
            ?: defaultValue
        return value
    }

    fun getField(key: String): FieldValue? {
        return fields[key.normalizeFieldName()]
    }

    /**
     * Names follow the same order: ident's stored name, then key's stored name, then ident or key
     * with underscores as spaces.
     */
    fun resolveName(key: String, ident: String?): String {
        val name = ident?.let { getField(it)?.name }
            ?: getField(key)?.name
            ?: ident?.let { underscoresToSpaces(it) }
            ?: underscoresToSpaces(key)
        return name
    }

    /**
     * A null localiser, a different locale, or a localiser other than the one already held each
     * throw before anything changes.
     */
    fun attach(localiser: Formats?) {
        if (localiser == null) throw NullPointerException("!localiser")
        if (locale != localiser.locale) {
            throw IllegalArgumentException("$locale != ${localiser.locale}")
        }
        if (this.localiser != null && this.localiser != localiser) {
            throw IllegalStateException("${this.localiser} != $localiser")
        }

        this.localiser = localiser

        // Re-puts the map's own entries, so the unlocalised ones are now formatted with the new
        // localiser and the localised ones are kept.
        putAllFields(fields)
    }

    fun copy(): LocalisedFields {
        return withStates(transactionState, states)
    }

    fun withState(transactionState: Flag): LocalisedFields {
        return withStates(transactionState, states)
    }

    /**
     * Builds a new instance through the constructor with this map as data. The entries go into a
     * fresh map while the FieldValue objects are shared, the states are checked again, and
     * revision ends up counting one change for each distinct entry.
     */
    fun withStates(
        transactionState: Flag = this.transactionState,
        states: Set<StateKey>? = this.states,
    ): LocalisedFields {
        return LocalisedFields(
            locale = locale,
            transactionState = transactionState,
            states = states,
            data = fields,
            strict = strict,
            delegate = delegate,
            localiser = localiser,
        )
    }

    /**
     * Created on first use without locking, so the first applyTarget must not race with another
     * thread.
     */
    val resolver: AnnotationScanner by lazy(LazyThreadSafetyMode.NONE) { AnnotationScanner(this) }

    /** Passes a non-null target on to the [resolver]. */
    fun applyTarget(target: Any?): LocalisedFields {
        if (target != null) {
            resolver.scan(target)
        }
        return this
    }

    override fun iterator(): Iterator<String> = fields.keys.iterator()

    /**
     * Only locale and entries count; equals and hashCode ignore transactionState, states and the
     * localiser.
     */
    override fun hashCode(): Int = Objects.hash(locale, fields)

    override fun equals(other: Any?): Boolean {
        return (other is LocalisedFields) && (other === this || (locale == other.locale && fields == other.fields))
    }

    /**
     * A "*" after the locale marks an instance with no localiser yet, for example
     * "en_US*:UNKNOWN={...}".
     */
    override fun toString(): String = (if (localiser != null) "" else "*").let {
        "$locale$it:$transactionState=$fields"
    }

    /**
     * Holds either localised text or, when isLocalised is false, the raw name and value kept for
     * later formatting. Only one side is filled: the raw fields are null for localised entries,
     * and an unlocalised entry reads back a null name and a "" value.
     */
    class FieldValue @JvmOverloads constructor(
        name: Any?,
        value: Any?,
        val isLocalised: Boolean,
        format: FieldFormat = FieldFormat.INCLUDE,
    ) {
        val rawName: Any? = if (isLocalised) null else name

        val rawValue: Any? = if (isLocalised) null else value

        /**
         * Declared before localisedValue so that its initialiser can raise INCLUDE to INCLUDE_EVAL
         * when the trimmed text carries a template tag.
         */
        var format: FieldFormat = format
            private set

        private val localisedName: String? = if (isLocalised && name != null) "$name" else null

        private val localisedValue: String? =
            if (isLocalised) {
                if (value is String) {
                    value.trimText(true)
                        .also { text ->
                            if (format == FieldFormat.INCLUDE && hasTemplateTag(text)) {
                                this.format = FieldFormat.INCLUDE_EVAL
                            }
                        }
                }
                else { value?.toString() }
            }
            else { "" }

        /**
         * "N/A" in any casing reads back as "", for the value and also for the name.
         */
        val value: String?
            get() {
                return if ("N/A".equals(localisedValue, ignoreCase = true)) "" else localisedValue
            }

        val name: String?
            get() {
                return if ("N/A".equals(localisedName, ignoreCase = true)) "" else localisedName
            }

        /**
         * Always localised, with no name.
         */
        @JvmOverloads
        constructor(
            value: Any?,
            format: FieldFormat = FieldFormat.INCLUDE,
        ) : this(null, value, true, format)

        /**
         * Localised only when the value is a CharSequence, so a Date or an Amount stays raw until
         * it is formatted.
         */
        @JvmOverloads
        constructor(
            name: Any?,
            value: Any?,
            format: FieldFormat = FieldFormat.INCLUDE,
        ) : this(name, value, value is CharSequence, format)

        /**
         * Hashes a subset of the fields that equals compares, so equal values always hash alike.
         */
        override fun hashCode(): Int = Objects.hash(name, value, isLocalised)

        override fun equals(other: Any?): Boolean =
            (other is FieldValue) && (other === this
                    || (name == other.name
                    && value == other.value
                    && isLocalised == other.isLocalised
                    && rawName == other.rawName
                    && rawValue == other.rawValue
                    && format == other.format))

        /**
         * Unlocalised entries print as "rawName?=rawValue", for example "TOTAL?=12.5", and
         * evaluated formats get a trailing "*".
         */
        override fun toString(): String = run {
            if (isLocalised) { "$name=$value" }
            else { "$rawName?=$rawValue" }
        }.let {
            if (format.isEvaluated()) "$it*" else it
        }

    }

}
