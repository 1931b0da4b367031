package io.renbeza.client.meta.dispatch

import io.renbeza.client.Client
import io.renbeza.client.FailureException
import io.renbeza.client.Tier

import io.renbeza.client.config.ConfigFailures
import io.renbeza.client.transaction.TransactionFailures

/** A failure [code]; final when it is one of the named client codes. */
data class CodeInfo(val code: Int) {

    /** Whether the code is a named code of the config or transaction failures. */
    val final: Boolean get() = Failures.describeFailCode(code) != null

    override fun toString(): String = code.toString()
}

/** The code of a failure, with its detailed code. */
data class FailureCode(val code: CodeInfo, val detailedCode: CodeInfo?) {

    /** For example "470.5020", or "470.0" without a detailed code. */
    override fun toString(): String = "$code.${detailedCode ?: 0}"
}

fun createCode(code: Int): CodeInfo = CodeInfo(code)

fun createCode(code: Int?): CodeInfo? = code?.let(::CodeInfo)

/** The code of a failure as it is received or raised. */
typealias ResultCode = CodeInfo

/** The app a connection is to, as it describes itself. */
typealias ConnectedApp = io.renbeza.client.Descriptor

/** This as the code of a failure raised on [tier]; codes are the same on both tiers. */
@Suppress("UNUSED_PARAMETER")
fun Int.resultCode(tier: Tier = Tier.LOCAL): ResultCode = createCode(this)

/** This as the code of a failure raised on [tier], or null without one. */
@Suppress("UNUSED_PARAMETER")
fun Int?.resultCodeOrNull(tier: Tier = Tier.LOCAL): ResultCode? = createCode(this)


/** The code of a failure made without one: 1, a failure of unknown kind. */
fun defaultCode(): CodeInfo = CodeInfo(1)

/**
 * The names of the failure codes, as declared in [ConfigFailures] and [TransactionFailures], for
 * example 1810 is "TRANSACTION_NOT_CANCELLABLE".
 */
object Failures {

    private val names: Map<Int, String> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // The first declared name of a code wins, so a deprecated alias declared later is not used.
        listOf(ConfigFailures, TransactionFailures).flatMap { holder ->
            holder.javaClass.declaredFields.filter { it.type == Int::class.javaPrimitiveType && !it.isSynthetic && it.name.all { c -> c.isUpperCase() || c == '_' || c.isDigit() } }
                .map { field -> field.isAccessible = true; field.getInt(holder) to field.name }
        }.distinctBy { it.first }.toMap()
    }

    /** The name of failure [code], or null when it has none. */
    @JvmStatic
    fun describeFailCode(code: Int?): String? = names[code]

    /** Attaches the options of [client] to [error], see [ErrorFactory.bind]. */
    @JvmStatic
    fun <T : Throwable> attach(error: T, client: Client?): T = ErrorFactory.bind(error, client)

    @JvmStatic
    fun describe(error: Throwable): String = ErrorFactory.describe(error)
}

/** Names detailed codes as [Failures] names codes. */
object CodeFormatter {

    /** The name of [detailedCode] under [code], or the detailed code itself. */
    @JvmStatic
    fun describe(code: Int?, detailedCode: Int?): String? = Failures.describeFailCode(detailedCode) ?: detailedCode?.toString()
}

/** The versions failures are reported with. */
object Environment {

    /** The version of this SDK. */
    @JvmStatic
    fun application(): String = AppInfo.SDK_VERSION

    /** The name this side of a connection goes by in failures: the version of this SDK. */
    @JvmStatic
    fun currentName(): String = application()
}

/** Attaches the current client to this error, once; see [ErrorFactory.bind]. */
fun <T : Throwable> T.prepareError(client: Client? = ClientRegistry.findClient()): T = ErrorFactory.bind(this, client)

/** A failure exception for this error, with [detailedCode]. */
fun Throwable.toFailureException(detailedCode: Int): FailureException =
    ClientFailure(code = 320, detailedCode = detailedCode, error = this, message = message).asFailureException()

fun getClientImplOrNull(): Client2? = ClientRegistry.findClient()
