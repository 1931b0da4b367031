package io.renbeza.client.meta.dispatch2

import android.content.ComponentName
import android.os.Messenger
import io.renbeza.client.meta.util.ProcessId
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * A remote action: the [name] a call is sent under, for the module [process]. A received call also
 * carries its [sequence], the [messenger] it came through and the action to reply to. Forks share
 * the name of their origin followed by "#n", and a [token] of their own.
 */
class Dispatcher(
    val name: String,
    val process: ProcessId,
    val target: ComponentName? = null,
    val command: ServiceCommand? = null,
    val sequence: Int? = null,
    val messenger: Messenger? = null,
    private val reply: Dispatcher? = null,
    val token: Any? = null,
) {

    private val replied = AtomicBoolean()

    fun matches(action: String): Boolean = action == name

    /** A new action of its own, for one call to this action. */
    fun fork(): Dispatcher = Dispatcher("$name#${forks.incrementAndGet()}", process, target, command, token = Any())

    /** Whether the call expects a reply, and the action to reply to. */
    fun resolve(): Pair<Boolean, Dispatcher?> = (reply != null) to reply

    /** True once a reply to this action has been dispatched. */
    val isReplied: Boolean
        get() = replied.get()

    /** Runs [block] to reply to this action, the first time only; false when already replied. */
    fun dispatch(block: Dispatcher.() -> Boolean): Boolean = replied.compareAndSet(false, true) && block()

    fun describe(detailed: Boolean): String =
        if (detailed) "$name@$process[${sequence ?: ""}${if (reply != null) " -> ${reply.name}" else ""}]" else name

    override fun equals(other: Any?): Boolean = other is Dispatcher && other.name == name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = describe(false)

    companion object {
        private val forks = AtomicInteger()
    }

}
