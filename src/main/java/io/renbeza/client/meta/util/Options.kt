package io.renbeza.client.meta.util

import android.content.Context
import io.renbeza.client.meta.logging2.Log2

/** What platform helpers act with: the [context] and, optionally, a [log]. */
interface Options {

    fun context(): Context

    val log: Log2?
        get() = null

}
