/*
 * Single-method callback that hands back nullable client options from a target handler.
 */
package io.renbeza.client

import androidx.annotation.AnyThread

interface RenbezaOnTargetsCallback {

    @AnyThread
    operator fun invoke(options: ClientOptions?)

}
