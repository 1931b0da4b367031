package io.renbeza.client.meta.util

import android.content.Context

/** Finds the process of a module of the app. */
object ModuleResolver {

    fun resolve(context: Context?, module: String, affiliation: Affiliation): ProcessId =
        ProcessId(context?.packageName.orEmpty(), module, affiliation)

}
