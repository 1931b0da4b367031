package com.talnora.smartposapi.core.dto

import android.os.Parcel
import android.os.Parcelable

/**
 * Features are allowing a check on available components.
 * A Feature can be mapped into a specific service to bound with.
 */
enum class Feature() : Parcelable {

    /**
     * Service "SmartPosInfoService" is available.
     */
    SMART_POS_INFO,
    /**
     * Service "PrinterService" is available.
     */
    PRINTER,
    /**
     * Service "SecurityService" is available.
     */
    SECURITY,
    /**
     * Meta feature when any unsupported feature are requested.
     */
    UNSUPPORTED,

    /**
     * Service "CardService" is available and provides access to the card UID.
     */
    NFC_UID,

    /**
     * Service "CardService" is available and provides access to the card UID for chip based card only (and hybrid card).
     */
    CHIP_CARD_UID,

    /**
     * Service "CardService" is available and provides access to read and write on Contactless Mifare chip.
     */
    MIFARE_READ_WRITE,

    /**
     * Service "CardService" is available and provides access to read and write on Contactless Felica chip.
     */
    FELICA_READ_WRITE,

    /**
     * Service "CardService" is available and provides access to send commands to read and write Belgium Eid cards.
     * Sending APDU to this kind of card is not supported.
     */
    CHIP_CARD_BELGIUM_EID,

    /**
     * Service "CardService" is available and provides access to send APDU to card.
     * Not allowed for Belgium cards.
     */
    CHIP_CARD_APDU,

    /**
     * Service "CardService" is available and provides access to manage NFC cards (using NfcCardService).
     */
    NFC_APDU;

    constructor(parcel: Parcel) : this()

    /**
     * Named CREATOR so Android finds it as the class's static Parcelable creator.
     */
    companion object CREATOR : Parcelable.Creator<Feature> {
        override fun createFromParcel(parcel: Parcel): Feature? {
            val index = parcel.readInt()
            // The int read is an ordinal. -1 or any index past the known constants becomes
            // UNSUPPORTED. With these 11 constants, an index of 11 reads as UNSUPPORTED.
            return if (index == -1 || index >= values().size) UNSUPPORTED else values()[index]
        }

        override fun newArray(size: Int): Array<Feature?> = arrayOfNulls(size)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The ordinal is the wire value, so reordering constants changes meaning across processes.
        dest?.writeInt(ordinal)
    }

    override fun describeContents(): Int = 0
}
