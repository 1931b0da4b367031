/*
 * Holds a loyalty support policy with an optional processor, a ClientCompatibility status and a
 * derived flag. The second constructor takes a nullable Boolean first, so the compiler tells it
 * apart from the primary one by the type of the first argument.
 */
package io.renbeza.client.meta.impl

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.LoyaltyPolicy
import io.renbeza.client.domain.PaymentProcessor
import java.util.Objects

class LoyaltyPolicyImpl(
    override val processor: PaymentProcessor? = null,
    override val supported: ClientCompatibility? = null,
    override val derived: Boolean
) : LoyaltyPolicy {

    constructor(
        supported: Boolean?,
        processor: PaymentProcessor? = null,
        derived: Boolean
    ) : this(
        processor,
        when (supported) {
            true -> ClientCompatibility.FULL
            false -> ClientCompatibility.NONE
            else -> null
        }, derived
    )

    override fun equals(other: Any?): Boolean {
        if (other !is LoyaltyPolicyImpl) {
            return false
        }
        if (this === other) {
            return true
        }
        return processor == other.processor && derived == other.derived && supported === other.supported
    }

    override fun hashCode() = Objects.hash(processor, supported, derived)

    /**
     * A set status prints with * appended when derived, so the derived flag does not show when the
     * status is null.
     */
    override fun toString(): String = when (val status = supported) {
        null -> "unknown"
        else -> "${status}${if (derived) "*" else ""}"
    }

}
