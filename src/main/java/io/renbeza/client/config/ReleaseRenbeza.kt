/*
 * Starts the Renbeza release through RequestLauncher.launch, passing an anonymous ActionHandler
 * that also implements ReleaseRenbeza and listens for request start. The handler passes either the
 * Capabilities result or the failure to the CallerCallback. The two shorter overloads only fill in
 * process BLOCKING_UNTIL_REQUEST_WITH_PROCESS and a null request code.
 */
package io.renbeza.client.config

import io.renbeza.client.onRequest
import androidx.annotation.WorkerThread
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.RequestLauncher
import io.renbeza.client.meta.dispatch.ActionHandler
import io.renbeza.client.meta.dispatch.Await

/**
 * Releases Renbeza on this device; the result is the resulting [Capabilities].
 */
@Require(privileges = [Privileges.CONFIG_ADMIN])
interface ReleaseRenbeza : ConfigAction<Capabilities>, ProcessingAction<Capabilities> {

   /**
    * Each overload requires CONFIG_ADMIN. No input is taken beyond manager, process and request
    * code, so there is no credential or state handling here.
    */
   companion object Caller: Action.Caller {

      /**
       * Releases Renbeza with [Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS].
       */
      @Require(privileges = [Privileges.CONFIG_ADMIN])
      @JvmStatic
      @WorkerThread
      fun call(
            manager: ConfigManager,
            @HandledThread callback: CallerCallback<Capabilities>
      ) = call(manager, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)

      /**
       * Releases Renbeza without a request code.
       */
      @Require(privileges = [Privileges.CONFIG_ADMIN])
      @WorkerThread
      @JvmStatic
      fun call(
            manager: ConfigManager,
            process: Action.Caller.Process,
            @HandledThread callback: CallerCallback<Capabilities>
      ) = call(manager, process, null, callback)

      /**
       * Releases Renbeza.
       *
       * @see Action.Caller.Process
       */
      @Require(privileges = [Privileges.CONFIG_ADMIN])
      @WorkerThread
      @JvmStatic
      fun call(
            manager: ConfigManager,
            process: Action.Caller.Process,
            requestCode: Long? = null,
            @HandledThread callback: CallerCallback<Capabilities>
      ) = RequestLauncher.launch<Capabilities>(manager, requestCode, process, object : ActionHandler<Capabilities>(),
            ReleaseRenbeza, RequestHandlerOnRequest {

         override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
            // ActionHandler's failure handling runs first, then the caller receives a null
            // Capabilities together with the failure.
            super<ActionHandler>.onFailure(manager, request, failure)
            callback(null, failure)
         }

         override fun onSuccess(request: Request, result: Capabilities) {
            // On success the failure argument is null, so each callback from this handler sets
            // exactly one of its two arguments.
            callback(result, null)
         }

         override fun onRequest(request: Request) {
            // Forwards the request start to the caller unchanged.
            callback.onRequest(request)
         }

         // The description holds only the call name and the request code, with no extra detail.
         override fun toString() = Await.describe(this,"ReleaseRenbeza.call", requestCode)

      })
   }

}
