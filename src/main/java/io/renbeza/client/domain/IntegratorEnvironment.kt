package io.renbeza.client.domain

import io.renbeza.client.ifNotAvailable
import io.renbeza.client.meta.InternalRenbezaApi
import java.util.Locale
import java.util.Objects

/**
 * The environment of the integrating app: a description and an optional app id.
 */
sealed class IntegratorEnvironment(val description: String, appId: Any?) {

    /**
     * Default app id of the environments, standing for the device's Android ID.
     */
    companion object HardwareAppId {
        /**
         * Property name for the Android ID.
         */
        const val ANDROID_ID = "androidId"

        /**
         * Property name for the build number.
         */
        const val BUILD_NUMBER = "buildNumber"

        /**
         * Because appId is built from toString(), passing HardwareAppId as the app id stores the
         * text "androidId".
         */
        override fun toString(): String = ANDROID_ID
    }

    /**
     * The trimmed app id, or `null` if none or blank.
     */
    val appId: String? = appId?.run { toString().trim().takeIf { it.isNotBlank() } }

    /**
     * This environment, with an app id naming a property of the device ([ANDROID_ID]) or of the app
     * ([BUILD_NUMBER]) replaced by its value for [application].
     */
    fun resolve(application: android.app.Application): IntegratorEnvironment {
        val resolved = when (appId) {
            ANDROID_ID -> android.provider.Settings.Secure.getString(application.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
            BUILD_NUMBER -> application.packageManager.getPackageInfo(application.packageName, 0).longVersionCode.toString()
            else -> return this
        }
        return when (this) {
            is KotlinEnvironment -> KotlinEnvironment(description, resolved)
            is JavaEnvironment -> JavaEnvironment(description, resolved)
            is MauiEnvironment -> MauiEnvironment(description, resolved)
            is XamarinEnvironment -> XamarinEnvironment(description, resolved)
        }
    }

    /**
     * Equal only for the same concrete subclass, the same trimmed app id and a description
     * ignoring case.
     */
    override fun equals(other: Any?): Boolean {
        return if (other != null && javaClass == other.javaClass) {
            other as IntegratorEnvironment
            appId == other.appId && description.equals(other.description, ignoreCase = true)
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        // Lowercases with Locale.US so descriptions that differ only in case hash the same,
        // matching equals, whatever the default locale.
        return Objects.hash(javaClass, appId, description.lowercase(Locale.US))
    }

    override fun toString(): String {
        // appId is trimmed and non-blank or null, giving for example "androidId kotlin".
        return if (appId.isNullOrBlank()) description else "$appId $description"
    }

    class KotlinEnvironment(description: String? = null, appId: Any?) :
        IntegratorEnvironment(description.ifNotAvailable { "kotlin" }, appId) {

        constructor(description: String? = null) : this(description, HardwareAppId)
    }

    class JavaEnvironment(description: String?, appId: Any?) :
        IntegratorEnvironment(description.ifNotAvailable { "java" }, appId) {

        // Java callers also get a no-argument constructor using HardwareAppId.
        @JvmOverloads
        constructor(description: String? = null) : this(description, HardwareAppId)
    }

    class MauiEnvironment @InternalRenbezaApi constructor(description: String?, appId: Any?) :
        IntegratorEnvironment(description.ifNotAvailable { "maui" }, appId)

    class XamarinEnvironment @InternalRenbezaApi constructor(description: String?, appId: Any?) :
        IntegratorEnvironment(description.ifNotAvailable { "xamarin" }, appId)
}
