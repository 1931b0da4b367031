/*
 * Holds a DCC support policy made of an optional processor, a ClientCompatibility status and a
 * derived flag. A second constructor builds the status from a nullable Boolean. Equality and
 * hashing use all three values, and toString prints the status or unknown.
 */
package io.renbeza.client.meta.impl

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.DccPolicy
import io.renbeza.client.domain.PaymentProcessor
import java.util.Objects

class DccPolicyImpl(
    override val processor: PaymentProcessor? = null,
    override val supported: ClientCompatibility? = null,
    override val derived: Boolean
) : DccPolicy {

    constructor(
        processor: PaymentProcessor?,
        supported: Boolean?,
        derived: Boolean
    ) : this(
        processor, when (supported) {
            // true maps to FULL, false to NONE and null to a null status, so a caller with no
            // answer gets an unknown policy.
            true -> ClientCompatibility.FULL
            false -> ClientCompatibility.NONE
            else -> null
        }, derived
    )

    override fun equals(other: Any?): Boolean {
        if (other !is DccPolicyImpl) {
            return false
        }
        if (this === other) {
            return true
        }
        return processor == other.processor && derived == other.derived && supported === other.supported
    }

    override fun hashCode() = Objects.hash(processor, supported, derived)

    override fun toString(): String = when (val status = supported) {
        null -> "unknown"
        else -> "${status}${if (derived) "*" else ""}"
    }

}
