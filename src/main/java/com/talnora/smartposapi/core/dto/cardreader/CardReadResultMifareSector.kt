/*
 * Parcelable MIFARE sector read result in which only status is required and the rest default to
 * null.
 */
package com.talnora.smartposapi.core.dto.cardreader

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CardReadResultMifareSector (val data: List<MifareSectorData>? = null, val uid: String? = null, val status: CardReadStatus, val message: String? = null): Parcelable
