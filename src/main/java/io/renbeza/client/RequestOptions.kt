package io.renbeza.client

import android.content.ComponentName
import android.os.PersistableBundle
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.Pos
import io.renbeza.client.meta.DelicateRenbezaApi
import io.renbeza.client.meta.ExperimentalRenbezaApi
import java.util.Locale

/**
 * Provides configuration and identification for requests.
 */
interface RequestOptions : Pos, Output {

    //=================================================================================================================
    //  Request
    //=================================================================================================================

    /**
     * Gets the request ID of the request.
     */
    val requestId: String

    //=================================================================================================================
    //  Processing
    //=================================================================================================================

    var resumedDeadline: Long?

    /**
     * The switch back timeout in milliseconds.
     *
     * @return the switch back timeout
     */
    var switchBackTimeout: Long?

    var activityToResume: ComponentName?

    /**
     * Specifies if updates of the [RequestState] should be delivered while a [Request] is processed.
     *
     * @return the processing update status
     */
    var processingUpdates: Boolean?

    //=================================================================================================================
    //  Lifecycle
    //=================================================================================================================

    /**
     * The token of the request.
     */
    var token: String?

    //=================================================================================================================
    //  App
    //=================================================================================================================

    /**
     * Gets an optional [PersistableBundle] carried with the request.
     *
     * @return the application data
     */
    var appData: PersistableBundle?

    /**
     * The application locale.
     *
     * @return the application locale
     */
    var appLocale: Locale?

    /**
     * Sets the application locale from the locale of the country resolved from [countryCode].
     *
     * @param countryCode a value identifying the country
     */
    fun setAppLocale(countryCode: Any?) = appLocale(countryCode)

    /**
     * Sets the application locale from the locale of the country resolved from [countryCode],
     * or `null` if no country is resolved.
     *
     * @param countryCode a value identifying the country
     */
    fun appLocale(countryCode: Any?) {
        // If countryCode resolves to no country, appLocale is cleared to null rather than keeping
        // its previous value. setAppLocale delegates here, so both names behave the same. The
        // parameter is Any?, so Country.Countries decides which forms of code are accepted.
        appLocale = Country.Countries[countryCode]?.locale()
    }

    //=================================================================================================================
    //  POS
    //=================================================================================================================

    /**
     * An optional [PersistableBundle] of POS data.
     *
     * @return the POS data
     */
    override var posData: PersistableBundle?

    /**
     * Sets an entry of [posData].
     *
     * @param key the key to associate with the [value]
     * @param value the value to associate with [key]
     */
    @DelicateRenbezaApi
    @ExperimentalRenbezaApi
    fun posData(key: String, value: Any?): RequestOptions

    /**
     * The Point of Sale locale.
     *
     * @return the POS locale
     */
    var posLocale: Locale?

    /**
     * Sets the POS locale from the locale of the country resolved from [countryCode].
     *
     * @param countryCode a value identifying the country
     */
    fun setPosLocale(countryCode: Any?) = posLocale(countryCode)

    /**
     * Sets the POS locale from the locale of the country resolved from [countryCode],
     * or `null` if no country is resolved.
     *
     * @param countryCode a value identifying the country
     */
    fun posLocale(countryCode: Any?) {
        // This mirrors appLocale. An unresolved countryCode clears posLocale to null, and
        // setPosLocale delegates here. The Pos locale is independent of appLocale, so setting one
        // never changes the other.
        posLocale = Country.Countries[countryCode]?.locale()
    }

    // The POS compatibility for requests being made.
    var compatibility: ClientCompatibility?

    var supportability: ClientCompatibility?

    override fun immutable(): Boolean

    /**
     * The result is nullable for every OutputType, so callers must handle null even when the type
     * itself is non-null.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T?

}
