package io.renbeza.client.config

import androidx.annotation.AnyThread
import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.meta.HandledThread

/**
 * Kept apart from LoginRenbeza so callers can pass just a credentials handler to
 * LoginRenbeza.call.
 */
interface LoginRenbezaOnCredentials: Action.AwaitingCallbackMethod{

   /**
    * Called when credentials are needed; the answer is given through the [response] callback.
    *
    * @param state Why the credentials are asked for.
    */
   @HandledThread
   fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, @AnyThread response: Action.Callback<RenbezaCredentials>)

}
