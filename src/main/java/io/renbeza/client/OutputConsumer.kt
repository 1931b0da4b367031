/*
 * Declares a deprecated callback receiving each possibly-null value with its index.
 */
package io.renbeza.client

import androidx.annotation.AnyThread

@Deprecated("")
interface OutputConsumer<T> {

    @AnyThread fun accept(value: T?, index: Int)

}
