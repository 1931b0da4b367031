/*
 * Holds the action strings for binding to services such as the card reader, NFC, printer and
 * security.
 */
package com.talnora.smartposapi.core.constants

object BindingActions {

    const val FEATURE_CHECK = "featureCheck"

    const val CHIP_CARD_READER = "chipCardReader"

    const val NFC = "nfc"

    const val PRINTER = "printer"

    const val SMART_POS_INFO = "smartPosInfo"

    /**
     * Unlike the camelCase values around it, this value is upper case, so any code that matches it
     * must use the exact string.
     */
    const val ON_DEVICE_CONNECTOR = "ON_DEVICE_CONNECTOR"
    const val SECURITY = "security"

}
