package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.ActionDelegate
import io.renbeza.client.Request

/**
 * The typed action an [ActionDelegate] stands for: the subclass implements the action interface
 * from the delegate's arguments, and hands the callbacks back to the delegate.
 */
abstract class DelegatingAction<R>(@JvmField val delegate: ActionDelegate) : Action<R> {

    /** The action interface this implements. */
    val actionType: Class<out Action<*>>
        get() = javaClass.interfaces.firstOrNull { Action::class.java.isAssignableFrom(it) }?.asSubclass(Action::class.java) ?: javaClass

    /** The invalid flags of the delegate, with the type they apply to. */
    fun counts(): Pair<Int, Class<out Action<*>>> = delegate.invalid to actionType

    override fun onSuccess(request: Request, result: R) = delegate.callOnSuccess(request, result)

    /** Hands the awaited [value] to the delegate, to be answered through [response]. */
    fun dispatch(request: Request, value: Any?, response: Action.Callback<*>) = delegate.callOnCallback(request, value, response)

    override fun toString(): String = "${actionType.simpleName}[$delegate]"
}

/** A [DelegatingAction] with a list result. */
abstract class ListAction<T>(delegate: ActionDelegate) : DelegatingAction<List<T>>(delegate)
