package io.renbeza.client.meta.dispatch2

import io.renbeza.client.meta.util.ProcessId
import java.lang.reflect.Method

/**
 * The names of remote calls. A call is a bundle with its action under "_action", its sequence
 * under "_sequence" (negative for a reply), the action to reply to under "_reply", the sending
 * time and process under "_time" and "_process", an error text under "_error", and its arguments
 * under "0", "1", ...
 */
object RemoteCallFacade {

    fun actionKey(): String = "action"

    fun sequenceKey(): String = "sequence"

    fun replyKey(): String = "reply"

    fun timeKey(): String = "time"

    fun processKey(): String = "process"

    fun errorKey(): String = "error"

    /** The annotations that make a method of a receiver scope an action. */
    val markers = listOf(PingMessage::class.java, CallbackAnnotation::class.java, MarkerAnnotation::class.java, ReplyAnnotation::class.java)

    /**
     * The action [method] stands for in the module of [process], named after the module and the
     * method, and the annotation that marks it. Without a marker there is no action, unless
     * [unmarked] (a method of a proxied interface).
     */
    fun resolveAction(method: Method, process: ProcessId, unmarked: Boolean): Pair<Dispatcher?, Annotation?> {
        val marker = markers.firstNotNullOfOrNull { method.getAnnotation(it) }
        if (marker == null && !unmarked) return null to null
        return Dispatcher("${process.scopeName()}.${method.name}", process) to marker
    }

}
