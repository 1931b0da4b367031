package io.renbeza.client.meta.keys

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.os.PersistableBundle
import io.renbeza.client.meta.log.formatTime
import io.renbeza.client.meta.util.ObjectFormatter
import java.util.concurrent.TimeUnit

object RenbezaBundles {

    const val APP_ID_KEY: String = "RENBEZA_APP_ID"
    const val TIME_KEY: String = "RENBEZA_TIME"
    const val REQUEST_ID_KEY: String = "RENBEZA_REQUEST_ID"
    const val REQUEST_STATE_KEY: String = "RENBEZA_REQUEST_STATE"
    const val TOKEN_KEY: String = "RENBEZA_TOKEN"
    const val LOCALE_KEY: String = "RENBEZA_LOCALE"
    const val POS_DATA_KEY: String = "RENBEZA_POS_DATA"
    const val CODE_KEY: String = "RENBEZA_CODE"


    /**
     * Obtain time difference between [TIME_KEY] and now in given [TimeUnit], or null if there is no time.
     */
    fun elapsedSince(bundle: Bundle?, unit: TimeUnit = TimeUnit.MILLISECONDS): Long? {

        if (bundle == null) return null

        // getLong returns 0 for a missing key, so 0 means no time. A stored time of exactly 0 is
        // treated as missing too.
        val time = bundle.getLong(TIME_KEY)
        if (time == 0L) return null
        // The conversion truncates: 1999 ms in SECONDS gives 1. A time in the future gives a
        // negative result.
        return unit.convert(System.currentTimeMillis() - time, TimeUnit.MILLISECONDS)

    }

    /**
     * Determines if at most [age] has elapsed since the bundle's time.
     */
    fun Bundle?.isWithinAge(age: Long, unit: TimeUnit = TimeUnit.MILLISECONDS): Boolean? {

        val elapsed = elapsedSince(this, unit)

        // At exactly age, e.g. 2000 ms elapsed with age 2000, both isWithinAge and isBeyondAge are
        // true.
        return if (elapsed == null) null else elapsed <= age

    }

    /**
     * Determines if at least [age] has elapsed since the bundle's time.
     */
    fun Bundle?.isBeyondAge(age: Long, unit: TimeUnit = TimeUnit.MILLISECONDS): Boolean? {

        val elapsed = elapsedSince(this, unit)

        return if (elapsed == null) null else elapsed >= age

    }

    /**
     * Evaluate [block] with the bundle if [isWithinAge] is true.
     */
    fun <T> Bundle?.ifFresh(age: Long, unit: TimeUnit = TimeUnit.MILLISECONDS, block: ((Bundle) -> T?)): T? {

        // The this check lets the bundle be passed as non-null. Anything block throws, errors
        // included, becomes null, just like a bundle that is too old or has no time.
        return if (isWithinAge(age, unit) == true && this != null) {
            try {
                block(this)
            } catch (ignored: Throwable) {
                null
            }
        } else null

    }

    /**
     * Evaluate [block] with the bundle if [isBeyondAge] is true.
     */
    fun <T> Bundle?.ifStale(age: Long, unit: TimeUnit = TimeUnit.MILLISECONDS, block: ((Bundle) -> T?)): T? {

        return if (isBeyondAge(age, unit) == true && this != null) {
            try {
                block(this)
            } catch (ignored: Throwable) {
                null
            }
        } else null

    }

    /**
     * Describe [intent]'s [Intent.getExtras] with [describeBundle].
     */
    fun describeIntent(
        intent: Intent?,
        age: Long = 2000,
        unit: TimeUnit = TimeUnit.MILLISECONDS,
        includePosData: Boolean = true
    ): String? {
        return describeBundle(intent?.extras, age, unit, includePosData)
    }

    /**
     * Produce a text containing the request info and, if asked for, the POS data of [bundle]; falls back to
     * [Bundle.toString] if the bundle has no request id or cannot be described.
     */
    fun describeBundle(
        bundle: Bundle?,
        age: Long = 2000,
        unit: TimeUnit = TimeUnit.MILLISECONDS,
        includePosData: Boolean = true
    ): String? {

        return try {

            // Only bundles carrying a request id are formatted; any other bundle falls through to
            // toString.
            bundle?.getString(REQUEST_ID_KEY)?.let { id ->

                @Suppress("DEPRECATION")
                val posData = if (includePosData) bundle.getParcelable<Parcelable>(POS_DATA_KEY) as? PersistableBundle else null

                ObjectFormatter.format(
                    bundle,
                    arrayOf(
                        id,
                        bundle.getString(REQUEST_STATE_KEY),
                        bundle.getString(CODE_KEY),
                        bundle.getLong(TIME_KEY).let { if (it == 0L) null else formatTime(it) },
                        elapsedSince(bundle, unit),
                        bundle.getString(TOKEN_KEY),
                        bundle.getString(LOCALE_KEY),
                        posData
                    ),
                    bundle.isBeyondAge(age, unit) == true
                )

            }

        } catch (ignored: Throwable) {
            // Formatting failures fall back to toString, as a missing request id does. The result
            // is null only for a null bundle.
            null
        } ?: bundle?.toString()

    }

}
