package io.renbeza.client.meta.dispatch

/**
 * A version as major.minor.patch, ordered numerically, for example "4.10.2" > "4.9".
 */
data class SdkVersion(val major: Int, val minor: Int = 0, val patch: Int = 0) : Comparable<SdkVersion> {

    override fun compareTo(other: SdkVersion): Int = compareValuesBy(this, other, SdkVersion::major, SdkVersion::minor, SdkVersion::patch)

    fun atLeast(major: Int, minor: Int, patch: Int = 0): Boolean = this >= SdkVersion(major, minor, patch)

    override fun toString(): String = "$major.$minor.$patch"

    companion object {
        /** Reads the leading numbers of [text]; parts that are missing or not numbers count as 0. */
        @JvmStatic
        fun parse(text: String?): SdkVersion {
            val parts = text.orEmpty().split('.', '-', ' ').map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
            return SdkVersion(parts.getOrElse(0) { 0 }, parts.getOrElse(1) { 0 }, parts.getOrElse(2) { 0 })
        }
    }
}

/**
 * The Android versions the SDK runs on: the api level it needs at least, as the client manager reports it.
 */
object SdkVersions {

    /** The lowest Android api level the SDK runs on. */
    const val MINIMUM = 26

    @JvmStatic
    fun minimum(): Int = MINIMUM
}

/**
 * The SDK versions of the Renbeza app from which it takes each transaction option; a feature added
 * later has a higher version, so store card <= surcharge <= tipping.
 */
object SdkVersionConstants {

    @JvmStatic fun dcc(): SdkVersion = SdkVersion(1, 1)

    @JvmStatic fun storeCard(): SdkVersion = SdkVersion(1, 2)

    @JvmStatic fun surcharge(): SdkVersion = SdkVersion(1, 3)

    @JvmStatic fun tipping(): SdkVersion = SdkVersion(1, 4)

    @JvmStatic fun language(): SdkVersion = SdkVersion(1, 5)

    @JvmStatic fun applicationIds(): SdkVersion = SdkVersion(1, 6)
}
