/*
 * Groups a sector index with two optional keys and its blocks, which default to empty.
 */
package com.talnora.smartposapi.core.dto.cardreader

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class MifareSectorData(
    val sectorIndex: Int,
    val keyA: String? = null,
    val keyB: String? = null,
    val blockData: List<MifareBlockData> = emptyList()
) : Parcelable
