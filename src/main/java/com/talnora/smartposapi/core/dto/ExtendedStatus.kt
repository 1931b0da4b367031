package com.talnora.smartposapi.core.dto

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * ExtendedStatus states.
 */
@Parcelize
enum class ExtendedStatus: Parcelable {

    /**
     * The printer is available.
     */
    AVAILABLE,

    /**
     * The printer is temporary not available.
     */
    TEMPORARY_UNAVAILABLE,

    /**
     * The printer has check paper.
     */
    CHECK_PAPER,

    /**
     * The printer has a data bad format.
     */
    DATA_ERROR,

    /**
     * The printer is out of service.
     */
    HARDWARE_ERROR,

    /**
     * The printer is unavailable.
     */
    UNAVAILABLE,

    /**
     * The printer is unknown.
     */
    UNKNOWN,

    /**
     * The printer is overheated.
     */
    OVERHEATED,

    /**
     * The printer received a request with an unsupported font.
     */
    UNSUPPORTED_FONT,

    /**
     * The printer received data too big.
     */
    DATA_TOO_BIG
}
