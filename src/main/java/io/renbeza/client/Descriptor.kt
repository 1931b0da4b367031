package io.renbeza.client

/**
 * A descriptor interface for any SDK tier implementation, containing common information about the
 * SDK implementation and the application using it.
 */
interface Descriptor : Output {

    /**
     * The app name of the application using the Renbeza SDK.
     *
     * @return the app name.
     */
    val appName: String

    /**
     * The app id of the application using the Renbeza SDK, or `null` when not known.
     *
     * @return the app id, or `null`.
     */
    val appId: String?

    /**
     * The version of the application using the Renbeza SDK.
     *
     * @return the app version.
     */
    val appVersion: String

    /**
     * Get the exact build number of the application using the Renbeza SDK.
     */
    val buildNumber: String

    /**
     * Unix time in milliseconds at which the app was created, or `null` when unable to determine.
     *
     * @return the creation time in milliseconds of the app.
     */
    val buildTime: Long?

    /**
     * Renbeza client application origin.
     */
    val origin: Tier

    /**
     * Determine whether the app version is at or above the given version.
     *
     * @param major the major version to compare against.
     * @param minor the minor version to compare against.
     * @param patch the patch version to compare against.
     * @return whether the app version is at or above the given version, or `null` when undetermined.
     */
    fun appVersionAtLeast(major: Int, minor: Int, patch: Int = 0): Boolean?

    /**
     * The Renbeza Merchant identification of the application using the Renbeza SDK, or `null` when
     * not known.
     *
     * @return the merchant id, or `null`.
     */
    val merchant: String?

    /**
     * The package of the application using the Renbeza SDK.
     *
     * @return the app package.
     */
    val appPackage: String

    /**
     * Get the application identification of the application using the Renbeza SDK.
     *
     * @return the app.
     */
    val app: String

    /**
     * Renbeza SDK name. This name represents the implementation of the SDK.
     *
     * @return the SDK name.
     */
    val sdkName: String

    /**
     * Renbeza SDK version identification.
     *
     * @return the SDK version.
     */
    val sdkVersion: String

    /**
     * Determine whether the SDK is implemented to be at or above the given version.
     *
     * @param major the major version to compare against.
     * @param minor the minor version to compare against.
     * @param patch the patch version to compare against.
     * @return whether the SDK version is at or above the given version.
     */
    fun sdkVersionAtLeast(major: Int, minor: Int, patch: Int = 0): Boolean

    /**
     * Renbeza SDK identification string. This string represents the full SDK composition.
     *
     * @return the SDK identification string.
     */
    val sdk: String

    /**
     * Redeclared from Output without a body, so every Descriptor implementation must render its
     * own fields. The nullable return lets an implementation produce nothing for an output type it
     * does not support.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T?

}
