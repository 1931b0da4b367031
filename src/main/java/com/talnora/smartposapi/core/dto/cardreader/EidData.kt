/*
 * Carries a person's and card's fields as one Parcelable value, including address, picture and
 * validity; each field is nullable and defaults to null, so callers can set only what they have.
 */
package com.talnora.smartposapi.core.dto.cardreader

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class EidData(
    val firstName: String? = null,
    val lastName: String? = null,
    val birthDate: String? = null,
    val nationality: String? = null,
    val cardNumber: String? = null,
    val nationalRegisterNumber: String? = null,
    val gender: String? = null,
    val placeOfBirth: String? = null,
    val address: EidAddress? = null,
    val picture: ByteArray? = null,
    val validityDate: ValidityDate? = null
) : Parcelable
