package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility

/**
 * A surcharge policy declares support for surcharging card holders.
 */
public interface SurchargePolicy: SupportedPolicy {

    /**
     * Regular policy support.
     *
     * @return null if the policy support is unknown.
     */
    public override val supported: ClientCompatibility?

    /**
     * Card holder confirmation.
     *
     * Declares whether this policy implies that the card holder must confirm a surcharged
     * payment action.
     *
     * @return null if the confirmation support is unknown.
     */
    public val cardHolderConfirmation: ClientCompatibility?

}
