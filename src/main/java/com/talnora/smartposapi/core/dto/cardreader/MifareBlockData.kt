/*
 * Pairs one block index with its optional content as a Parcelable value.
 */
package com.talnora.smartposapi.core.dto.cardreader

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class MifareBlockData(
    val blockIndex: Int,
    val blockContent: String? = null) : Parcelable
