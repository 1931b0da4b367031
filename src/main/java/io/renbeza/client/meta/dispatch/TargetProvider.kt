package io.renbeza.client.meta.dispatch

import android.content.Context
import android.content.pm.PackageManager
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RenbezaTargetApp

/**
 * Finds the Renbeza apps installed on the device for a [target], optionally limited to the given
 * [targetApps] or white [label].
 */
class TargetProvider @JvmOverloads constructor(
    private val context: Context,
    private val target: RenbezaTarget,
    private val targetApps: Collection<RenbezaTargetApp>? = null,
    private val label: String? = null,
) {

    constructor(client: Client2, target: RenbezaTarget) : this(client.clientOptions.application, target)

    /** The installed target apps; a package ending in ".sandbox" is a sandbox build. */
    fun resolve(): Set<RenbezaTargetApp> {
        val packages = context.packageManager.getInstalledPackages(PackageManager.GET_META_DATA).map { it.packageName }
        val found = packages.filter { it == PACKAGE || it.startsWith("$PACKAGE.") }.map { name ->
            val sandbox = name.endsWith(".sandbox")
            RenbezaTargetApp(if (sandbox) name.removeSuffix(".sandbox") else name, if (sandbox) RenbezaTarget.SANDBOX else RenbezaTarget.PRODUCTION, if (sandbox) "sandbox" else null)
        }
        return found.filterTo(LinkedHashSet()) { app ->
            (target == RenbezaTarget.ANY || app.target == target) &&
                    (targetApps == null || targetApps.any { it.packageName == app.packageName }) &&
                    (label == null || app.name.endsWith(".$label"))
        }
    }

    companion object {
        /** The base package of the Renbeza apps. */
        const val PACKAGE = "io.renbeza"
    }
}
