/*
 * Bundles sectors with a flag for how block indexes are read; both values are required.
 */
package com.talnora.smartposapi.core.dto.cardreader

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class MifareSectorRequest(
    val mifareSectors: List<MifareSectorData>,
    val isBlockDataGlobalIndexed: Boolean
) : Parcelable
