package com.talnora.smartposapi.core.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Enum listing UPOS modules.
 */
@Parcelize
@Suppress("unused")
enum class Modules : Parcelable {
    /** Magnetic stripe card reader */
    MAGSTRIPE_READER,

    /** IC card slot reader */
    ICC_READER,

    /** RF card reader */
    PICC_READER,

    /** ped (pin entry device) */
    PED,

    /** board keyboard */
    KEYBOARD,

    /** printer */
    PRINTER,

    /** Bluetooth */
    BT,

    /** cashbox, cash drawer */
    CASH_BOX,

    /** customer display */
    CUSTOMER_DISPLAY,

    /** ethernet */
    ETHERNET,

    /** fingerprint reader */
    FINGERPRINT_READER,

    /** gravity sensor, gyrometer */
    G_SENSOR,

    /** external output port HDMI */
    HDMI,

    /** ID card reader */
    ID_CARD_READER,

    /** sam slot */
    SM,

    /** modem */
    MODEM,

    /** scanner */
    SCANNER,
}
