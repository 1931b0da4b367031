package io.renbeza.client.transaction

import io.renbeza.client.Privileges
import io.renbeza.client.meta.Require

/**
 * The tipping of a payment: the tip selection shown by the POS app ([TippingLocalOptions]), by the
 * Renbeza app ([TippingRemoteOptions]), or no tipping at all ([TippingOff]).
 */
@Require(privileges = [Privileges.TIPPING])
sealed interface Tipping {

    /** The employee the tip goes to, if any. */
    val employeeReference: String?

    companion object Factory {

        /**
         * Tipping selected in the POS app with the given [variant]; [percentages] are the offered
         * tip percentages and [highTip] the percentage above which a tip counts as high.
         */
        @JvmStatic
        @JvmOverloads
        fun of(variant: TippingVariant, highTip: Double = 100.0, percentages: List<Double>? = null, employeeReference: String? = null): Tipping =
            TippingLocalOptions(variant, highTip, percentages, employeeReference)

        /** Tipping selected in the Renbeza app. */
        @JvmStatic
        @JvmOverloads
        fun of(employeeReference: String? = null): Tipping = TippingRemoteOptions(employeeReference)

        /** No tipping, even where the Renbeza app would offer it by default. */
        @JvmStatic
        fun off(): Tipping = TippingOff
    }

}

/** Tipping selected in the POS app. */
data class TippingLocalOptions(
    val variant: TippingVariant,
    val highTip: Double = 100.0,
    val percentages: List<Double>? = null,
    override val employeeReference: String? = null
) : Tipping

/** Tipping selected in the Renbeza app. */
data class TippingRemoteOptions(override val employeeReference: String? = null) : Tipping

/** No tipping. */
data object TippingOff : Tipping {
    override val employeeReference: String? get() = null
}
