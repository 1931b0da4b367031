package com.talnora.smartposapi.core.dto

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Source of an image to be printed.
 */
@Parcelize
data class ImageSource (
        val imagePath: String? = null,
        val imageContentProviderUrl: String? = null,
        val imageByteArray: ByteArray? = null): Parcelable {

    /**
     * All fields take part; imageByteArray is compared by content. Sources differing in path or URL
     * are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (javaClass != other?.javaClass) return false

        other as ImageSource

        if (imagePath != other.imagePath) return false
        if (imageContentProviderUrl != other.imageContentProviderUrl) return false
        if (imageByteArray != null) {
            if (other.imageByteArray == null) return false
            if (!imageByteArray.contentEquals(other.imageByteArray)) return false
        } else if (other.imageByteArray != null) return false

        return true
    }

    /**
     * Content hash stays consistent with equals. A null array hashes to 0.
     */
    override fun hashCode(): Int {
        var result = imagePath?.hashCode() ?: 0
        result = 31 * result + (imageContentProviderUrl?.hashCode() ?: 0)
        result = 31 * result + (imageByteArray?.contentHashCode() ?: 0)
        return result
    }
}
