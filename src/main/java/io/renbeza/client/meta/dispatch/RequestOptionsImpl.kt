/*
 * Holds the options of one request and gates every write on a level kept in levelLock, so options
 * can be filled in and then frozen in stages by lock. Each setter reads the level under the
 * levelLock monitor. At or below the property's threshold it stores the value; above it, an equal
 * value is ignored and a different one raises a failure with code 310 and detailed code 240. lock
 * can also return a new copy built through copyTo, whose own level has not been raised. Output
 * goes through toOutput or the open format methods, which delegate to the companion, where fill
 * feeds one field list into bundle, CSV and JSON builders.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.delegate
import android.content.ComponentName
import android.os.PersistableBundle
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.RequestOptions
import io.renbeza.client.meta.platform.PosDataEditor
import io.renbeza.client.meta.logging2.Log2
import io.renbeza.client.meta.logging2.LogMessage
import io.renbeza.client.meta.protocol.MessageEnvelope
import io.renbeza.client.meta.util.Immutability
import io.renbeza.client.meta.util.ObjectFormatter
import java.util.Locale

open class RequestOptionsImpl(

    val id: MessageEnvelope,

    private val log: Log2? = null,

    ) : RequestOptions, AidAppendable, Immutability {

    /**
     * Level 2 is the last stage: every setter's threshold is 0 or 1, so at 2 no property accepts a
     * changed value.
     */
    override val disposed get() = levelLock.get() == 2

    final override fun immutable() = synchronized(this) { disposed }

    /**
     * At level 0 everything is writable; at level 1 only appLocale, appData, posData, posData(key,
     * value), posLocale and resumedDeadline still accept changes.
     */
    private val levelLock = SynchronizedLevel()

    override val requestId = id.name

    /**
     * Starts as false rather than null, so copyTo passes it on unless it was explicitly cleared.
     */
    private var defaulted: Boolean? = false

    private var posDataEditor: PosDataEditor? = null

    private var explicitLocale: Locale? = null

    /**
     * For example, explicit = fr and fallback = fr makes explicitAppLocale null, and the read
     * still returns fr through the fallback.
     */
    override var appLocale: Locale?
        get() = synchronized(levelLock) { explicitAppLocale ?: fallbackLocale }
        set(value) {
            // Once locked, the write is compared with explicitAppLocale, not the getter's result,
            // so with only a fallback set, writing that same fallback locale counts as a change.
            val v: Locale? = explicitAppLocale
            synchronized(levelLock) {
                if (levelLock.get() <= 1) explicitLocale = value
                else if (value != v) levelLocked(value, v)
            }
        }

    private var fallbackLocale: Locale? = null

    /**
     * Writes straight to the field with no level check and no lock, unlike the appLocale setter.
     */
    fun setExplicitLocale(locale: Locale?) {
        explicitLocale = locale
    }

    /**
     * Also skips the level check; it only changes what appLocale reports when no distinct explicit
     * locale is set.
     */
    fun setFallbackLocale(locale: Locale?) {
        fallbackLocale = locale
    }

    fun currentFallbackLocale() = fallbackLocale

    /**
     * An explicit locale equal to the fallback is treated as absent, which lets copyTo skip it
     * because the fallback is copied on its own.
     */
    val explicitAppLocale get() = if (explicitLocale == fallbackLocale) null else explicitLocale

    /**
     * Each read and each store of a non-null value goes through logDeprecated, so reads emit a
     * warning too when logging is on.
     */
    override var processingUpdates: Boolean? = null
        get() = synchronized(levelLock) { logDeprecated("processingUpdates", field) }
        set(value) {
            val v = field
            synchronized(levelLock) {
                if (levelLock.get() <= 0) field = logDeprecated("processingUpdates", value)
                else if (value != v) levelLocked(value, v)
            }
        }

    /**
     * Alias of posData: both directions use posData's storage and its level-1 threshold, logging
     * the value on the way.
     */
    override var appData: PersistableBundle?
        get() {
            val v = posData
            logDeprecated("appData", v)
            return v
        }
        set(value) {
            logDeprecated("appData", value)
            posData = value
        }

    /**
     * Fields with a threshold of 0 freeze as soon as the level is raised at all.
     */
    override var activityToResume: ComponentName? = null
        get() = synchronized(levelLock) { field }
        set(value) {
            val v = field
            synchronized(levelLock) {
                if (levelLock.get() <= 0) field = value
                else if (value != v) levelLocked(value, v)
            }
        }

    override var resumedDeadline: Long? = null
        get() = synchronized(levelLock) { field }
        set(value) {
            val v = field
            synchronized(levelLock) {
                if (levelLock.get() <= 1) field = value
                else if (value != v) levelLocked(value, v)
            }
        }

    override var compatibility: ClientCompatibility? = null
        get() = synchronized(levelLock) { field }
        set(value) {
            val v = field
            synchronized(levelLock) {
                // Values below PARTIAL are stored as PARTIAL and null stays null; once locked, the
                // incoming raw value is compared with the stored coerced one, so resending a value
                // below PARTIAL counts as a change.
                if (levelLock.get() <= 0) field =
                    value?.coerceAtLeast(ClientCompatibility.PARTIAL)
                else if (value != v) levelLocked(value, v)
            }
        }

    override var supportability: ClientCompatibility? = null
        get() = synchronized(levelLock) { field }
        set(value) {
            val v = field
            synchronized(levelLock) {
                if (levelLock.get() <= 0) field = value
                else if (value != v) levelLocked(value, v)
            }
        }

    override var token: String? = null
        get() = synchronized(levelLock) { field }
        set(value) {
            val v = field
            synchronized(levelLock) {
                if (levelLock.get() <= 0) field = value
                else if (value != v) levelLocked(value, v)
            }
        }

    override var posData: PersistableBundle? = null
        get() = synchronized(levelLock) { field }
        set(value) {
            val v = field
            synchronized(levelLock) {
                if (levelLock.get() <= 1) {
                    // a different bundle invalidates the cached editor
                    if (field !== value) posDataEditor = null
                    field = value
                } else if (value != v) levelLocked(value, v)
            }
        }

    /**
     * Sets one key inside posData through a cached PosDataEditor, creating the bundle on first
     * use, and returns this for chaining.
     */
    override fun posData(key: String, value: Any?): RequestOptionsImpl {
        val current = posData
        synchronized(levelLock) {
            if (levelLock.get() <= 1) {
                // The new bundle is assigned through the posData setter first, which clears
                // posDataEditor, so the editor must be created only afterwards; the setter takes
                // the levelLock monitor again, which JVM monitors allow.
                val b = current ?: PersistableBundle().also { posData = it }
                val e = posDataEditor ?: PosDataEditor(b).also { posDataEditor = it }
                e[key] = value
            } else if (current?.get(key) != value) levelLocked(value, current?.get(key))
        }
        return this
    }

    override var posLocale: Locale? = null
        get() = synchronized(levelLock) { field }
        set(value) {
            val v = posLocale
            synchronized(levelLock) {
                if (levelLock.get() <= 1) field = value
                else if (value != v) levelLocked(value, v)
            }
        }

    override var switchBackTimeout: Long? = null
        get() = synchronized(levelLock) { field }
        set(value) {
            val v = field
            synchronized(levelLock) {
                if (levelLock.get() <= 0) field = value
                else if (value != v) levelLocked(value, v)
            }
        }

    /**
     * Writable only at level 0; readDefaulted is the matching reader, since the field is private.
     */
    fun writeDefaulted(defaulted: Boolean?) {
        val v = this.defaulted
        synchronized(levelLock) {
            if (levelLock.get() <= 0) this.defaulted = defaulted
            else if (defaulted != v) levelLocked(defaulted, v)
        }
    }

    fun readDefaulted() = synchronized(levelLock) { defaulted }

    /**
     * Exposes the level object itself, so callers can read or raise the level without going
     * through lock.
     */
    fun lockState() = levelLock

    /**
     * Raising the level freezes this instance; with copy = true the caller instead gets a new
     * instance with the same id and no log, whose setters accept the copied values.
     */
    open fun lock(level: Int, copy: Boolean = false): RequestOptionsImpl {
        levelLock.raiseLevel(level)
        return if (!copy) this else copyTo(RequestOptionsImpl(id))
    }

    override fun <T> appendTo(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> {
        return fill(builder, this, alternate, index)
    }

    open fun csv(alternate: Boolean, index: Int?): String {
        return csv(this, alternate, index)
    }

    open fun bundle(alternate: Boolean): PersistableBundle {
        return bundle(this, alternate)
    }

    open fun json(alternate: Boolean): String {
        return json(this, alternate)
    }

    open fun shortString(): String {
        return shortString(this)
    }

    open fun describe(alternate: Boolean): String {
        return describe(this, alternate)
    }

    @Suppress("UNCHECKED_CAST")
    final override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? {
        // Chooses by the delegated type; any type not listed yields null, and the unchecked cast
        // relies on the caller's T matching the branch's result.
        return when (type.delegate()) {
            OutputTypes.STRING -> describe(alternate) as T
            OutputTypes.SHORT_STRING -> shortString() as T
            OutputTypes.JSON -> json(alternate) as T
            // Recurses with the JSON type localised to the requested one and parses the resulting
            // string.
            OutputTypes.JSON_OBJECT -> toOutput(OutputTypes.JSON.localise(type), alternate, index, logLevel, tag).parseJson() as T
            OutputTypes.CSV -> csv(alternate, index) as T
            OutputTypes.BUNDLE -> bundle(alternate) as T
            else -> null
        }
    }

    override fun toString(): String {
        return describe(false)
    }

    /**
     * Returns value unchanged so callers can wrap a read or store in it; it logs at level 5 only
     * when a log is present, the value is non-null and that level is enabled.
     */
    fun <T> logDeprecated(message: String, value: T): T {
        val log = log
        if (log != null && value != null && log.isEnabled(5)) {
            // A failure while building the message is caught and nothing is logged, so logging
            // never interrupts a getter or setter.
            val entry: LogMessage? = try {
                log.message("Request option is deprecated: '%s' = %s", *arrayOf<Any?>(message, value))
            } catch (e: Throwable) {
                null
            }
            if (entry is LogMessage) log.log(log.tag, level = 5, entry)
            else if (entry != null) log.log(log.tag, level = 5, entry)
        }
        return value
    }

    /**
     * Declared Nothing, so in each setter's else branch control never returns to the assignment.
     */
    private fun levelLocked(value: Any?, current: Any?): Nothing =
        ClientFailure(code = 310, detailedCode = 240, message = "request options locked: $value != $current")
            .raiseFailureException()

    //***********************************************************************************************
    // Request Options Copy
    //***********************************************************************************************

    open fun copyTo(options: RequestOptionsImpl): RequestOptionsImpl {
        // Only non-null values are copied, so nulls here leave the target's values as they were; a
        // locked target raises the level failure for any differing value.
        activityToResume?.let { options.activityToResume = it }
        resumedDeadline?.let { options.resumedDeadline = it }
        readDefaulted()?.let { options.writeDefaulted(it) }
        compatibility?.let { options.compatibility = it }
        supportability?.let { options.supportability = it }
        token?.let { options.token = it }
        // Assigns the target's private fields directly, so both locales bypass its level check; an
        // explicit locale equal to the fallback is skipped and comes back through the fallback.
        explicitAppLocale?.let { options.explicitLocale = it }
        fallbackLocale?.let { options.fallbackLocale = it }
        posLocale?.let { options.posLocale = it }
        switchBackTimeout?.let { options.switchBackTimeout = it }
        // The setter stores the reference, so the copy and this instance share one bundle.
        posData?.let { options.posData = it }
        // Copied even when null, and reading it logs a deprecation warning when a log is set.
        options.processingUpdates = processingUpdates
        return options
    }

    //***********************************************************************************************
    // Request Options Helper
    //***********************************************************************************************

    private companion object RequestOptionsHelper {

        /**
         * requestId is always written first; activityToResume, resumedDeadline, defaulted and
         * processingUpdates appear in no builder output, and only posData receives the alternate
         * flag.
         */
        fun <T> fill(builder: OutputBuilder<T>, options: RequestOptionsImpl, alternate: Boolean, index: Int?): OutputBuilder<T> {
            return builder
                .add("requestId", options.requestId)
                .add("compatibility", options.compatibility, false)
                .add("supportability", options.supportability, false)
                .add("token", options.token, false)
                .add("switchBackTimeout", options.switchBackTimeout, false)
                .add("posData", options.posData, false, alternate)
                .add("posLocale", options.posLocale, false)
                .add("appLocale", options.appLocale, false)
        }

        fun bundle(options: RequestOptionsImpl, alternate: Boolean): PersistableBundle {
            return fill(BundleOutput(), options, alternate, null).build()
        }

        /**
         * Only the CSV path uses index, giving it to both the builder and fill; bundle and json
         * pass null.
         */
        fun csv(options: RequestOptionsImpl, alternate: Boolean, index: Int?): String {
            return fill(CsvOutput(index = index), options, alternate, index).build()
        }

        fun json(options: RequestOptionsImpl, alternate: Boolean): String {
            return fill(JsonOutput(), options, alternate, null).build()
        }

        fun shortString(options: RequestOptionsImpl): String {
            return ObjectFormatter.format(options, "RequestOptions", arrayOf<Any?>(
                options.compatibility,
                options.supportability,
                options.switchBackTimeout,
            ))
        }

        /**
         * The full form adds appLocale, the class name of activityToResume and posData to the
         * three short fields, and is what toString returns.
         */
        fun describe(options: RequestOptionsImpl, alternate: Boolean): String {
            if (alternate) return shortString(options)
            return ObjectFormatter.format(options, "RequestOptions", arrayOf<Any?>(
                options.compatibility,
                options.supportability,
                options.switchBackTimeout,
                options.appLocale,

                options.activityToResume?.className,
                options.posData,
            ))
        }

    }

}
