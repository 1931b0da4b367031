package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility

/**
 * Whether refunds have to be linked to their original transaction.
 */
interface RefundPolicy : Policy {

    val linked: ClientCompatibility?

}
