package io.renbeza.client.meta.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

/** Package manager lookups for the app's own package. */
object PackageHelper {

    fun packageManager(options: Options): PackageManager = options.context().packageManager

    /** The app's own package info with the details selected by [flags]. */
    @Throws(PackageManager.NameNotFoundException::class)
    fun packageInfo(context: Context, flags: Int): PackageInfo {
        val pm = context.packageManager
        return if (Build.VERSION.SDK_INT >= 33) {
            pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, flags)
        }
    }

}
