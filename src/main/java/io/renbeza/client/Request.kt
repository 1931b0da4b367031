/*
 * Declares a request that a Manager owns and processes. It joins chunk processing, logging and
 * output conversion with its lifecycle timestamps, state and abort. All abort overloads lead into
 * one four-parameter abort. The companion object reads request extras from an Intent or Bundle.
 * Each Intent overload passes the intent's extras to the matching Bundle overload, and most reads
 * go through RenbezaBundles' ifFresh with a maxAge window that defaults to two minutes.
 */
package io.renbeza.client

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.os.PersistableBundle

import androidx.annotation.AnyThread
import androidx.annotation.CheckResult

import io.renbeza.client.meta.DelicateRenbezaApi
import io.renbeza.client.meta.keys.RenbezaBundles
import io.renbeza.client.meta.logging.DelegatingLogger
import io.renbeza.client.meta.logging2.LogProvider

import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

interface Request : Chunkable, LogProvider, Output {

    @AnyThread
    fun process(): Boolean

    @DelicateRenbezaApi
    @AnyThread
    @CheckResult
    fun abort(detailedCode: Int, reason: String?): Boolean = abort(detailedCode, reason, readOnly, null)

    @DelicateRenbezaApi
    @AnyThread
    @CheckResult
    fun abort(detailedCode: Int, reason: String?, onAbort: RequestHandlerOnAbort?): Boolean = abort(detailedCode, reason, readOnly, onAbort)

    @DelicateRenbezaApi
    @AnyThread
    @CheckResult
    fun abort(detailedCode: Int, reason: String?, quick: Boolean): Boolean = abort(detailedCode, reason, quick, null)

    @DelicateRenbezaApi
    @AnyThread
    @CheckResult
    fun abort(detailedCode: Int, reason: String? = null, quick: Boolean = this.readOnly, onAbort: RequestHandlerOnAbort? = null): Boolean

    val id: String

    val requestCode: Long?

    val updated: Long

    val state: RequestState

    val aborted: RequestHandlerOnAbort.Aborted?

    val duration: Long?

    val readOnly: Boolean

    val dispatchingCallback: Int?

    val abortAttempted: Long?

    val processed: Long?

    val submitted: Boolean?

    val manager: Manager<out Action<*>>

    /**
     * Returns the owning manager's logger, so every request of one manager logs through the same
     * DelegatingLogger.
     */
    override val log: DelegatingLogger
        get() = manager.log

    val created: Long

    val mustRemainInBackground: Boolean

    val capabilities: Capabilities

    fun <R, T : Action<R>> action(): T

    val action: Action<*>

    fun <T : RequestOptions> options(): T

    val options: RequestOptions

    val transactionRequestId: String?

    @AnyThread
    override fun processChunk(current: ChunkedList.Chunk): Boolean

    override fun immutable(): Boolean

    override fun <T : Any?> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T?

    companion object Extras {

        // Keys for the request extras that the helpers below read from a Bundle.
        const val EXTRA_REQUEST_ID = "RENBEZA_REQUEST_ID"

        @DelicateRenbezaApi
        const val EXTRA_SUPPORT_CODE = "RENBEZA_CODE"

        const val EXTRA_REQUEST_STATE = "RENBEZA_REQUEST_STATE"

        const val EXTRA_TIME = "RENBEZA_TIME"

        const val EXTRA_APP_ID = "RENBEZA_APP_ID"

        const val EXTRA_TOKEN = "RENBEZA_TOKEN"

        const val EXTRA_POS_DATA = "RENBEZA_POS_DATA"

        const val EXTRA_LOCALE = "RENBEZA_LOCALE"

        @JvmStatic
        @JvmOverloads
        fun age(intent: Intent?, unit: TimeUnit = TimeUnit.MINUTES) = age(intent?.extras, unit)

        @JvmStatic
        @JvmOverloads
        fun age(bundle: Bundle?, unit: TimeUnit = TimeUnit.MINUTES) = RenbezaBundles.elapsedSince(bundle, unit)

        /* --- */

        @JvmStatic
        @JvmOverloads
        fun getBundle(intent: Intent?, name: String, maxAge: Long = 2, unit: TimeUnit = TimeUnit.MINUTES) = getBundle(intent?.extras, name, maxAge, unit)

        // ifFresh runs the lookup against maxAge in the given unit. The value is read as a
        // Parcelable and safe-cast, so any other type yields null.
        @JvmStatic
        @JvmOverloads
        fun getBundle(bundle: Bundle?, name: String, maxAge: Long = 2, unit: TimeUnit = TimeUnit.MINUTES) = with(RenbezaBundles) { bundle.ifFresh(maxAge, unit) { it.getParcelable<Parcelable>(name) as? PersistableBundle } }

        /* --- */

        @JvmStatic
        @JvmOverloads
        fun getLong(intent: Intent?, name: String, maxAge: Long = 2, unit: TimeUnit = TimeUnit.MINUTES) = getLong(intent?.extras, name, maxAge, unit)

        // Any stored Number is accepted and converted with toLong. An Int 5 gives 5L and a Double
        // 2.9 gives 2, because the fraction is dropped. A value that is not a Number gives null.
        @JvmStatic
        @JvmOverloads
        fun getLong(bundle: Bundle?, name: String, maxAge: Long = 2, unit: TimeUnit = TimeUnit.MINUTES) = with(RenbezaBundles) { bundle.ifFresh(maxAge, unit) { (it[name] as? Number)?.toLong() } }

        /* --- */

        @JvmStatic
        @JvmOverloads
        fun getString(intent: Intent?, name: String, maxAge: Long = 2, unit: TimeUnit = TimeUnit.MINUTES) = getString(intent?.extras, name, maxAge, unit)

        @JvmStatic
        @JvmOverloads
        fun getString(bundle: Bundle?, name: String, maxAge: Long = 2, unit: TimeUnit = TimeUnit.MINUTES) = with(RenbezaBundles) { bundle.ifFresh(maxAge, unit) { it.getString(name) } }

        /* --- */

        @JvmStatic
        @JvmOverloads
        fun toString(intent: Intent?, maxAge: Long = 2, unit: TimeUnit = TimeUnit.MINUTES, includePosData: Boolean = true) = toString(intent?.extras, maxAge, unit, includePosData)

        // RenbezaBundles.describeBundle builds the text with the same maxAge window, and
        // includePosData is passed through unchanged.
        @JvmStatic
        @JvmOverloads
        fun toString(bundle: Bundle?, maxAge: Long = 2, unit: TimeUnit = TimeUnit.MINUTES, includePosData: Boolean = true) = RenbezaBundles.describeBundle(bundle, maxAge, unit, includePosData)

    }

}
