/*
 * Parcelable pair of optional start and end strings, both null by default.
 */
package com.talnora.smartposapi.core.dto.cardreader

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ValidityDate(
    val start: String? = null,
    val end: String? = null
) : Parcelable
