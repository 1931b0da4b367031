/*
 * Parcelable result of an NFC command: optional response bytes, a read status and optional error
 * text.
 */
package com.talnora.smartposapi.core.dto.cardreader

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class NfcCommandResponse(
    val responseData: ByteArray?,
    val status: CardReadStatus,
    val errorMessage: String? = null
) : Parcelable
