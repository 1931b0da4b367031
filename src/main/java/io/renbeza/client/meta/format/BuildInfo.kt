package io.renbeza.client.meta.format

/**
 * This class provides build info of current library.
 */
object BuildInfo {
    private const val VERSION = "0.42.0"
    /**
     * Epoch time in milliseconds, fixed when the library is built.
     */
    private const val BUILD_TIME = 1762863102363L

    /**
     * Returns library release (semantic version), e.g. 1.0.3.
     */
    @JvmStatic
    val version: String
        get() = VERSION

    /**
     * Returns library build UNIX time in milliseconds.
     */
    @JvmStatic
    val buildTime: Long
        get() = BUILD_TIME

    /**
     * Returns current library version.
     */
    override fun toString() = VERSION
}
