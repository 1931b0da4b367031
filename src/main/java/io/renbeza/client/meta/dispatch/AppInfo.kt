/*
 * Reads the host app's package data once, at construction, and exposes it with fixed SDK values as
 * a Descriptor. Each version-derived field falls back to "0" or null when the package info could
 * not be read. The combined app and sdk strings join a name and a version with a slash, and
 * version checks parse the text with SdkVersion.
 */
package io.renbeza.client.meta.dispatch

import android.app.Application
import io.renbeza.client.textOutput
import android.content.pm.PackageManager
import android.os.Build
import io.renbeza.client.Descriptor
import io.renbeza.client.OutputType
import io.renbeza.client.Tier

/**
 * Describes the app using the SDK, read from its package, and the SDK itself.
 */
class AppInfo(
    application: Application,
    override val merchant: String?,
    override val appId: String?,
) : Descriptor {

    /**
     * Null when the package manager does not know the package; the fields below then use their
     * fallbacks.
     */
    private val info = try {
        application.packageManager.getPackageInfo(application.packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    override val appPackage: String = application.packageName

    /**
     * Falls back to the package name when the application info or its label is missing.
     */
    override val appName: String = application.applicationInfo?.loadLabel(application.packageManager)?.toString() ?: appPackage

    override val appVersion: String = info?.versionName ?: "0"

    override val buildNumber: String = info?.longVersionCode?.toString() ?: "0"

    override val buildTime: Long? = info?.lastUpdateTime

    override val origin: Tier = Tier.LOCAL

    /**
     * For example, package "a.b" at version "2.1" gives "a.b/2.1".
     */
    override val app: String = "$appPackage/$appVersion"

    override val sdkName: String = "renbeza-client"

    override val sdkVersion: String = SDK_VERSION

    override val sdk: String = "$sdkName/$sdkVersion"

    /** The api level of the device. */
    val sdkInt: Int get() = Build.VERSION.SDK_INT

    /** The api level the app targets. */
    val targetSdk: Int = application.applicationInfo?.targetSdkVersion ?: 0

    /** The lowest api level the app declares, if known. */
    val minSdk: Int? = application.applicationInfo?.minSdkVersion

    /**
     * Null, not false, when the version name is unknown, so callers can tell an unknown version
     * from an older one.
     */
    override fun appVersionAtLeast(major: Int, minor: Int, patch: Int): Boolean? =
        info?.versionName?.let { SdkVersion.parse(it).atLeast(major, minor, patch) }

    override fun sdkVersionAtLeast(major: Int, minor: Int, patch: Int): Boolean = SdkVersion.parse(sdkVersion).atLeast(major, minor, patch)

    /**
     * Every output type receives the toString text; the other parameters are not used.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? = textOutput(type, toString())

    override fun toString(): String = "AppInfo[$app; $sdk; merchant: $merchant]"

    companion object {
        /** The version of this SDK. */
        const val SDK_VERSION = "1.0.0"
    }
}
