/*
 * Parcelable card read result in which only status is required and every other field defaults to
 * null.
 */
package com.talnora.smartposapi.core.dto.cardreader

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CardReadResult(
    val uid: String? = null,
    val nfcData: String? = null,
    val identityData: EidData? = null,
    val status: CardReadStatus,
    val errorMessage: String? = null
) : Parcelable
