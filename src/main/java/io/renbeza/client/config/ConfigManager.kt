/*
 * Declares the manager for configuration actions, plus a companion helper that issues a request
 * for an action. The handler passed to requestFor processes the request it receives, but only
 * while that request is still in the CREATED state. Requests in any other state are not touched by
 * this helper.
 */
package io.renbeza.client.config

import androidx.annotation.AnyThread
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestState
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.meta.HandledThread
import kotlin.jvm.JvmStatic

/**
 * @category Config
 */
interface ConfigManager : Manager<ConfigAction<*>> {

    @AnyThread
    override fun process(request: Request): Boolean

    @AnyThread
    override fun requestFor(action: ConfigAction<*>, requestCode: Long?,
                   @HandledThread callback: RequestHandlerOnRequest): Boolean

    @AnyThread
    fun clobber(credentials: RenbezaCredentials): RenbezaCredentials

    companion object Caller {

        private fun processCreated(request: Request) {
            if (request.state == RequestState.CREATED)
                request.process()
        }

        @JvmStatic
        @AnyThread
        fun <A> ConfigManager.call(action: A,
                                   requestCode: Long? = null): Boolean where A : ConfigAction<*>, A : RequestHandler {
            return requestFor(action, requestCode, ::processCreated)
        }

    }

}
