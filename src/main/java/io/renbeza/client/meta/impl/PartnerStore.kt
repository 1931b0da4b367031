package io.renbeza.client.meta.impl

import io.renbeza.client.domain.Store

/**
 * Every Store member delegates to store. partnerTerminalId appears only in toString.
 */
class PartnerStore(val store: Store, val partnerTerminalId: String) : Store by store {
    // Equality and hashing are those of the wrapped store.
    override fun equals(other: Any?) = store.equals(other)

    override fun hashCode() = store.hashCode()

    override fun toString() = "'$partnerTerminalId' <=> ${store}"
}
