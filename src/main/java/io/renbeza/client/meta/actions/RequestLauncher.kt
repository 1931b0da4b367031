package io.renbeza.client.meta.actions

import io.renbeza.client.Action
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.RequestState
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.meta.dispatch.ActionHolder
import io.renbeza.client.meta.dispatch.Await

/**
 * Launches the actions the config Callers build, through [Await].
 */
object RequestLauncher {

    /**
     * Launches [action] on [manager]; a blocking [process] waits until the request is created,
     * up to [timeout] ms, and returns it. [options] are applied to the request options.
     */
    @JvmStatic
    @JvmOverloads
    fun <R> launch(
        manager: Manager<*>,
        requestCode: Long?,
        process: Action.Caller.Process?,
        action: ActionHolder<R>,
        timeout: Long? = null,
        options: RequestHandlerOnRequestOptions? = null,
    ): Request? = Await.of(manager).launch(action, requestCode, process, options, timeout ?: Await.TIMEOUT)

}

/** Same as [RequestLauncher.launch]. */
fun <R> launch(
    manager: ConfigManager,
    requestCode: Long?,
    process: Action.Caller.Process?,
    action: ActionHolder<R>,
    timeout: Long? = null,
    options: RequestHandlerOnRequestOptions? = null,
): Request? = RequestLauncher.launch(manager, requestCode, process, action, timeout, options)


/**
 * Requests [action], which sees its own request when created; the request is then processed if it
 * is still created, as [ConfigManager.call] does.
 */
fun <A> ConfigManager.launch(requestCode: Long?, action: A): Boolean where A : ConfigAction<*>, A : RequestHandlerOnRequest =
    requestFor(action, requestCode) { request ->
        action.onRequest(request)
        if (request.state == RequestState.CREATED) request.process()
    }
