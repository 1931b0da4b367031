/*
 * Holds the fully qualified permission names for the chip card reader and for NFC.
 */
package com.talnora.smartposapi.core.constants

object Permissions {

    const val CHIP_CARD_READER = "com.talnora.smartposapi.worldline.permission.CHIP_CARD_READER"

    const val NFC = "com.talnora.smartposapi.worldline.permission.NFC"

}
