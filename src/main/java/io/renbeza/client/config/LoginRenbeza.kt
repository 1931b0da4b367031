/*
 * Starts a Renbeza login through RequestLauncher.launch, passing an anonymous object that is at
 * once an ActionHandler, a LoginRenbeza and a request listener. The call overloads come in two
 * groups that differ in where credentials come from. One group forwards each onCredentials prompt
 * to a caller-supplied LoginRenbezaOnCredentials, and the other answers prompts from fixed
 * RenbezaCredentials. In both groups the launched handler relays request start, success and
 * failure to the CallerCallback, with success reported as (result, null) and failure as (null,
 * failure). Shorter overloads only fill in defaults and delegate to the full ones.
 */
package io.renbeza.client.config

import io.renbeza.client.onAbort
import io.renbeza.client.onRequest
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RenbezaKey
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.RequestLauncher
import io.renbeza.client.meta.dispatch.ActionHandler
import io.renbeza.client.meta.dispatch.Await

/**
 * Logs in to Renbeza, with credentials given either directly or on demand by a
 * [LoginRenbezaOnCredentials] handler.
 */
@Require(privileges = [Privileges.LOGIN])
interface LoginRenbeza : ConfigAction<Boolean>, ProcessingAction<Boolean>, LoginRenbezaOnCredentials {

   /** Whether this login is forced, `false` by default. */
   val force: Boolean
      get() = false

   /**
    * Redeclared here with this interface's State type, and each anonymous handler in Caller
    * supplies the body; the state argument tells the handler whether credentials should be sent.
    */
   @HandledThread
   override fun onCredentials(request: Request, state: State, key: RenbezaKey, @AnyThread response: Action.Callback<RenbezaCredentials>)

   /**
    * Each shorter overload fills missing arguments with force false, process
    * BLOCKING_UNTIL_REQUEST_WITH_PROCESS and a null request code, then reaches one of the two
    * overloads that call RequestLauncher.launch.
    */
   companion object Caller: Action.Caller {

      /**
       * Logs in with credentials asked from [onCredentials], not forced and with
       * [Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS].
       */
      @Require(privileges = [Privileges.LOGIN])
      @JvmStatic
      @WorkerThread
      fun call(
            manager: ConfigManager,
            @HandledThread onCredentials: LoginRenbezaOnCredentials,
            @HandledThread callback: CallerCallback<Boolean>
      ) = call(manager, onCredentials, false, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)

      /**
       * Logs in with credentials asked from [onCredentials], with
       * [Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS].
       */
      @Require(privileges = [Privileges.LOGIN])
      @JvmStatic
      @WorkerThread
      fun call(
            manager: ConfigManager,
            @HandledThread onCredentials: LoginRenbezaOnCredentials,
            force: Boolean,
            @HandledThread callback: CallerCallback<Boolean>
      ) = call(manager, onCredentials, force, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)

      /**
       * Logs in with credentials asked from [onCredentials], without a request code.
       */
      @Require(privileges = [Privileges.LOGIN])
      @JvmStatic
      @WorkerThread
      fun call(
            manager: ConfigManager,
            @HandledThread onCredentials: LoginRenbezaOnCredentials,
            force: Boolean,
            process: Action.Caller.Process,
            @HandledThread callback: CallerCallback<Boolean>
      ) = call(manager, onCredentials, force, process, null, callback)

      /**
       * Logs in with credentials asked from [onCredentials].
       *
       * @see Action.Caller.Process
       */
      @Require(privileges = [Privileges.LOGIN])
      @JvmStatic
      @WorkerThread
      fun call(
            manager: ConfigManager,
            @HandledThread onCredentials: LoginRenbezaOnCredentials,
            force: Boolean,
            process: Action.Caller.Process,
            requestCode: Long? = null,
            @HandledThread callback: CallerCallback<Boolean>
      ) = RequestLauncher.launch<Boolean>(manager, requestCode, process, object : ActionHandler<Boolean>(), LoginRenbeza, RequestHandlerOnRequest, RequestHandlerOnAbort {

         // Takes the value of the call argument in place of the interface default of false.
         override val force: Boolean = force

         // Every state, error states included, is passed through unchanged, so the caller's
         // handler decides whether to answer with credentials.
         override fun onCredentials(request: Request, state: State, key: RenbezaKey, response: Action.Callback<RenbezaCredentials>) {
            onCredentials.onCredentials(request, state, key, response)
         }

         // Only this variant implements RequestHandlerOnAbort, so aborts reach callback.onAbort
         // for handler-based logins but not for logins with fixed credentials.
         override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, error: Failure?, awaitedResponse: Action.Callback<*>?) {
            callback.onAbort(request, aborted, error, awaitedResponse)
         }

         override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
            // ActionHandler's own failure handling runs before the caller hears of the failure;
            // the qualified super picks ActionHandler's implementation among the several
            // supertypes.
            super<ActionHandler>.onFailure(manager, request, failure)
            callback(null, failure)
         }

         override fun onSuccess(request: Request, result: Boolean) {
            callback(result, null)
         }

         override fun onRequest(request: Request) {
            callback.onRequest(request)
         }

         // The description carries only the call name, request code and force flag, not the
         // credentials handler.
         override fun toString() = Await.describe(this,"LoginRenbeza.call", requestCode, "force: $force")

      })

      /**
       * Logs in with the given [credentials], not forced and with
       * [Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS].
       */
      @Require(privileges = [Privileges.LOGIN])
      @JvmStatic
      @WorkerThread
      fun call(
            manager: ConfigManager,
            credentials: RenbezaCredentials,
            @HandledThread callback: CallerCallback<Boolean>
      ) = call(manager, credentials, false, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)

      /**
       * Logs in with the given [credentials], with
       * [Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS].
       */
      @Require(privileges = [Privileges.LOGIN])
      @JvmStatic
      @WorkerThread
      fun call(
            manager: ConfigManager,
            credentials: RenbezaCredentials,
            force: Boolean,
            @HandledThread callback: CallerCallback<Boolean>
      ) = call(manager, credentials, force, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)

      /**
       * Logs in with the given [credentials], without a request code.
       */
      @Require(privileges = [Privileges.LOGIN])
      @JvmStatic
      @WorkerThread
      fun call(
            manager: ConfigManager,
            credentials: RenbezaCredentials,
            force: Boolean,
            process: Action.Caller.Process,
            @HandledThread callback: CallerCallback<Boolean>
      ) = call(manager, credentials, force, process, null, callback)

      /**
       * Logs in with the given [credentials]. The login is forced when [force] is set or the
       * credentials carry a non-empty unlock token.
       *
       * @see Action.Caller.Process
       */
      @Require(privileges = [Privileges.LOGIN])
      @JvmStatic
      @WorkerThread
      fun call(
            manager: ConfigManager,
            credentials: RenbezaCredentials,
            force: Boolean,
            process: Action.Caller.Process,
            requestCode: Long? = null,
            @HandledThread callback: CallerCallback<Boolean>
      ) = RequestLauncher.launch<Boolean>(manager, requestCode, process, object : ActionHandler<Boolean>(), LoginRenbeza, RequestHandlerOnRequest {

         // For example, force false with unlockToken "abc" gives true, while an empty token or a
         // null token gives false, because null == true is false.
         override val force: Boolean = force || credentials.unlockToken?.isNotEmpty() == true

         override fun onCredentials(request: Request, state: State, key: RenbezaKey, response: Action.Callback<RenbezaCredentials>) {
            // The credentials are fixed at call time, so only ENTER_CREDENTIALS is answered with
            // them; every other state ends the prompt with a numeric code.
            if (state == State.ENTER_CREDENTIALS) {
               response(request, credentials)
            } else {
               // RENBEZA_LOCKED and any state added later fall to the else branch and get 2100.
               val code = when (state) {
                  // For example, state INCOMPLETE yields 2200 and INVALID_CREDENTIALS yields 2000,
                  // and each code is passed to fail together with the state.
                  State.INCOMPLETE -> 2200
                  State.INVALID_CREDENTIALS -> 2000
                  else -> 2100
               }
               // The response is handed to fail instead of being answered, so the stored
               // credentials are not sent for any state other than ENTER_CREDENTIALS.
               fail(response, request, code, state)
            }
         }

         override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
            // Uses the same order as the handler-based variant: ActionHandler's failure handling
            // runs first, then the caller callback with a null result.
            super<ActionHandler>.onFailure(manager, request, failure)
            callback(null, failure)
         }

         override fun onSuccess(request: Request, result: Boolean) {
            callback(result, null)
         }

         override fun onRequest(request: Request) {
            callback.onRequest(request)
         }

         // Only whether unlockToken is non-null is written, never its value; an empty token shows
         // true here even though it does not set force.
         override fun toString() = Await.describe(this,"LoginRenbeza.call", requestCode, "force: $force; unlock-token: ${credentials.unlockToken != null}")
      })
   }

   /**
    * Reasons passed to onCredentials; the fixed-credentials caller sends credentials only for
    * ENTER_CREDENTIALS and maps the other states to codes.
    */
   enum class State {

      ENTER_CREDENTIALS,

      INVALID_CREDENTIALS,

      INCOMPLETE,

      RENBEZA_LOCKED,

   }

}
