package io.renbeza.client.meta.impl

/**
 * Every StoreData member delegates to store. partnerTerminalId appears only in toString.
 */
class PartnerStore(val store: StoreData, val partnerTerminalId: String) : StoreData by store {
    // Equality and hashing are those of the wrapped store.
    override fun equals(other: Any?) = store.equals(other)

    override fun hashCode() = store.hashCode()

    override fun toString() = "'$partnerTerminalId' <=> ${store}"
}
