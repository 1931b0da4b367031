/*
 * Parcelable access point name settings whose equality and hash depend solely on carrier name, so
 * APNs sharing a carrier collapse into one set entry.
 */
package com.talnora.smartposapi.core.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Apn (val carrierName: String?,
                val apnName: String?,
                val apnUsername: String? = "",
                val apnPassword: String? = "",
                val serverAddress: String? = "",
                val authenticationType: String? = "",
                val apnType: String? = "",
                val countryCodes: String? = "",
                val mobileNetworkCodes: String? = ""
): Parcelable {

    /**
     * Two entries with a null carrier name compare equal, matching the hash of 0 below.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Apn) {
            other.carrierName.equals(carrierName)
        } else super.equals(other)
    }

    override fun hashCode(): Int {
        return carrierName?.hashCode() ?: 0
    }

}
