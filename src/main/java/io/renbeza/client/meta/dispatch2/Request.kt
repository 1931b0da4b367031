/*
 * Creates ActionReceiver instances from a Context, and runs reply blocks that report a result or
 * failure back to the callback that was current when the reply began. createFor turns a module
 * name and affiliation into a ProcessId through ModuleResolver, then hands off to create. reply
 * runs its block, logs and wraps any throwable, and sends the result or error through a
 * RemoteSender.
 */
package io.renbeza.client.meta.dispatch2

import android.content.Context
import android.util.Log
import androidx.annotation.AnyThread
import io.renbeza.client.meta.logging2.LogMessage
import io.renbeza.client.meta.logging2.LogProvider
import io.renbeza.client.meta.util.Affiliation
import io.renbeza.client.meta.util.ModuleResolver
import io.renbeza.client.meta.util.ProcessId

/**
 * Constant true; it is the default for enforceProcess in both factories.
 */
@JvmField
val enabled = true

fun init() {
}

fun isEnabled() =
    enabled

@JvmOverloads
fun Context.create(
    scope: Any,
    process: ProcessId,
    handlerOrLooper: Any? = null,
    logProvider: LogProvider? = null,
    permission: String? = null,
    enforceProcess: Boolean = enabled
) = ActionReceiver(this, handlerOrLooper, scope, process, logProvider, permission, enforceProcess)

@JvmOverloads
fun Context.createFor(
    scope: Any,
    module: String,
    affiliation: Affiliation,
    handlerOrLooper: Any? = null,
    logProvider: LogProvider? = null,
    permission: String? = null,
    enforceProcess: Boolean = enabled
) = create(scope, ModuleResolver.resolve(this, module, affiliation), handlerOrLooper, logProvider, permission, enforceProcess)

@AnyThread
fun <T : ActionReceiver, S> T.reply(handled: Boolean = false, @AnyThread block: T.() -> S?): S? {
    // Read before the block runs, so the reply goes to this callback even if the block changes
    // CallbackResolver.current.
    val previous = CallbackResolver.current
    val (result, error) = try {
        block(this) to null
    } catch (e: Throwable) {
        val logger = log
        val affiliation = process.affiliation
        // Logs the failure at error level, tagged with the process affiliation when known
        if (logger != null && logger.isEnabled(Log.ERROR)) {
            val message: Any? = try {
                logger.message(
                    e,
                    "__7a7711480bbddeba3aee634e53834169f08873c900661958ceafd96d74768088__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    this, e
                )
            } catch (ignored: Throwable) {
                // If building the message throws, nothing is logged and the original error still
                // goes on to be wrapped below.
                null
            }
            if (message != null) {
                // Falls back to the logger's own tag when the process has no affiliation.
                val tag = affiliation?.toString() ?: logger.tag
                if (message is LogMessage) logger.log(tag, Log.ERROR, message)
                else logger.log(tag, Log.ERROR, message)
            }
        }
        // An ExceptionState thrown by the block passes through unchanged; anything else is wrapped
        // with "!reply" and the captured callback.
        null to if (e is ExceptionState) e else ExceptionState("!reply", previous, cause = e)
    }
    // With no captured callback, or if dispatch yields null, h defaults to true. Otherwise h is
    // whatever dispatch returns, and the dispatch block returns handled.
    val h = previous?.dispatch {
        RemoteSender<Any>(
            context = this@reply.context, process = this@reply.process,
            fallback = this@reply.fallback, log = this@reply.log
        ).send(
            this, result ?: error
        )
        handled
    } ?: true
    // onError runs only for a failure when h is true. On failure the caller gets null back,
    // because result is null.
    if (h && error != null) onError(this, error)
    return result
}
