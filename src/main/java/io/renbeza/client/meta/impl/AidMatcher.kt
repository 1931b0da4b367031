package io.renbeza.client.meta.impl

/**
 * Matching of application identifiers (AIDs), given as hex text: a shorter AID matches every AID
 * that starts with it, ignoring case.
 */
internal object AidMatcher {

    /** Whether [other] is [aid] or starts with it. */
    fun matches(aid: String, other: String?): Boolean = other != null && other.startsWith(aid, ignoreCase = true)

    /**
     * Whether [other] matches [aid] and is itself a whole AID: 5 to 16 bytes, so 10 to 32 hex
     * digits.
     */
    fun extendedBy(aid: String, other: String?): Boolean =
        matches(aid, other) && other!!.length in 10..32 && other.length % 2 == 0

}
