package io.renbeza.client.meta.impl

/**
 * The store configurations answered to the Renbeza app.
 */
object CountrySupport {

    /** [store], paired with the partner terminal it is configured for when one is given. */
    @JvmStatic
    fun configurationOf(store: StoreData, partnerTerminalId: String?): StoreData =
        if (partnerTerminalId == null) store else PartnerStore(store, partnerTerminalId)

}
