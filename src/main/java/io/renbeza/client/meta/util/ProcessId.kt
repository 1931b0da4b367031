package io.renbeza.client.meta.util

import android.app.Application
import android.content.Context
import android.os.Build

/**
 * The process of [module] in the app [packageName] (the main process for an empty module), seen
 * from the side given by [affiliation].
 */
data class ProcessId(val packageName: String, val module: String, val affiliation: Affiliation) {

    /** The process name: the package name, followed by ":module" for a module. */
    val processName: String
        get() = if (module.isEmpty()) packageName else "$packageName:$module"

    /** The prefix of the action names of the module, the same in every process. */
    fun scopeName(): String = if (module.isEmpty()) packageName else "$packageName.$module"

    /** HOST when the current process is the module's process, CLIENT otherwise. */
    fun currentAffiliation(): Affiliation = if (currentProcessName() == processName) Affiliation.HOST else Affiliation.CLIENT

    override fun toString(): String = "$processName/${affiliation.label()}"

    companion object {

        /** The name of the process this code runs in, or null if unknown. */
        fun currentProcessName(): String? = if (Build.VERSION.SDK_INT >= 28) Application.getProcessName() else null

        /** True when [processName] is a process of the app of [context]. */
        fun isOwnProcess(context: Context, processName: String?): Boolean =
            processName != null && (processName == context.packageName || processName.startsWith(context.packageName + ":"))

    }

}

/** The side of a module a process is on: the module's own process, or one calling it. */
enum class Affiliation {

    HOST, CLIENT;

    fun label(): String = name.lowercase()

}
