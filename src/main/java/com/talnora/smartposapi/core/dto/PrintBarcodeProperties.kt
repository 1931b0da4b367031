/*
 * Holds optional barcode layout numbers, made Parcelable by kotlinx.parcelize; each field defaults
 * to null, so any subset can be given.
 */
package com.talnora.smartposapi.core.dto

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class PrintBarcodeProperties(
    val canvasHeight: Int? = null,
    val barcodeWidth: Int? = null,
    val barcodeHeight: Int? = null,
    val startDrawPositionX: Int? = null,
    val startDrawPositionY: Int? = null,
) : Parcelable
