package io.renbeza.client.meta.logging2

public object BuildInfo {

    /** The build time in milliseconds since the epoch. */
    @JvmStatic
    public val BUILD_TIME: Long = 1763727658944

    /** The build version string. */
    @JvmStatic
    public val VERSION: String = "0.85.0"

    /**
     * Prints just the version string, without the build time.
     */
    override fun toString(): String {
        return VERSION
    }

}
