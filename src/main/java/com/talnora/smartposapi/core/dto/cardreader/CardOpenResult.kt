/*
 * Parcelable card-open result: nullable ATR bytes with a non-null status.
 */
package com.talnora.smartposapi.core.dto.cardreader

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class CardOpenResult (val atr: ByteArray?, val status: CardReadStatus) : Parcelable
