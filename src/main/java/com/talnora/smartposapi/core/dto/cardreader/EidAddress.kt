/*
 * Parcelable postal address for identity data, with all three fields defaulting to null.
 */
package com.talnora.smartposapi.core.dto.cardreader

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class EidAddress(val streetAndNumber: String? = null, val postalCode: String? = null, val city: String? = null) : Parcelable
