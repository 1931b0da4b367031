package com.calderex.vt.sdk.shared.enums

/**
 * Information keys.
 */
enum class InformationKey(internal val value: Int) {
    IsConfigured(0x1002),
    TerminalId(0x2001),
    TofNumber(0x2002),
    TerminalCountry(0x2003),
    MerchantInformation(0x2004),

    // Fallback for unknown values.

    UNKNOWN(0xDEAD),
    ;

    companion object {
        // Static

        /**
         * Resolves an Information key with respect to its value.
         *
         * @param value is the Information key value.
         * @return the Information key related to its int value.
         */
        internal fun from(value: Int): InformationKey {
            var informationKey = UNKNOWN

            // Key values are unique, so at most one entry matches; unmatched ints, and 0xDEAD
            // itself, give UNKNOWN.
            for (entry in entries) {
                if (entry.value == value) {
                    informationKey = entry
                }
            }

            return informationKey
        }
    }
}
