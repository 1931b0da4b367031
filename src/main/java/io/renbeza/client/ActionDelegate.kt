package io.renbeza.client

import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.dispatch.Await

/**
 * An action given by an app built on another runtime: it names the action type it stands for and
 * holds the positional arguments of it, and the SDK wraps it into that typed action, whose
 * callbacks come back here.
 */
interface ActionDelegate : Action<Any?> {

    /** The action type this stands for, as resolved with the launcher of the manager. */
    fun type(await: Await): Class<out Action<*>>?

    /** Bit 0 marks a broken invariant of the delegate, bit n an invalid argument #n. */
    val invalid: Int

    val processingUpdates: Boolean

    val earlyResult: Boolean

    /** Argument #[position] as a [type], or null; a [required] argument that is missing is invalid. */
    fun <T> arg(position: Int, type: Class<T>, required: Boolean): T?

    fun <T> arg1(type: Class<T>, required: Boolean = false): T? = arg(1, type, required)
    fun <T> arg2(type: Class<T>, required: Boolean = false): T? = arg(2, type, required)
    fun <T> arg3(type: Class<T>, required: Boolean = false): T? = arg(3, type, required)
    fun <T> arg4(type: Class<T>, required: Boolean = false): T? = arg(4, type, required)
    fun <T> arg5(type: Class<T>, required: Boolean = false): T? = arg(5, type, required)
    fun <T> arg6(type: Class<T>, required: Boolean = false): T? = arg(6, type, required)
    fun <T> arg7(type: Class<T>, required: Boolean = false): T? = arg(7, type, required)

    fun callOnSuccess(request: Request, result: Any?)

    fun callOnFailure(manager: Manager<*>, request: Request?, failure: Failure)

    fun callOnResult(request: Request?, result: Any?, failure: Failure?)

    fun callOnProcessing(request: Request, update: String)

    fun callOnCardData(request: Request, type: TransactionType, cardData: CardData)

    /** Hands an awaited [value] of the Renbeza app over, to be answered through [response]. */
    fun callOnCallback(request: Request, value: Any?, response: Action.Callback<*>)

    override fun onSuccess(request: Request, result: Any?) = callOnSuccess(request, result)

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = callOnFailure(manager, request, failure)

}
