package com.talnora.smartposapi.core.dto

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Image properties to be printed.
 */
@Parcelize
data class ImageProperties (
        val canvasHeight: Int? = null,
        val imageWidth: Int? = null,
        val imageHeight: Int? = null,
        val startDrawPositionX: Int? = null,
        val startDrawPositionY: Int? = null): Parcelable
