/*
 * Parcelable APDU reply: raw response bytes and status, both nullable.
 */
package com.talnora.smartposapi.core.dto.cardreader

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ApduResponse (val responseData: ByteArray?, val status: CardReadStatus?) : Parcelable
