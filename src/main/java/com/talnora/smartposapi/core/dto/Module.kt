package com.talnora.smartposapi.core.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Module information.
 *
 * @property module Name of the module.
 * @property isSupported True if module is supported by the UPOS or the application, false otherwise.
 */
@Parcelize
data class Module(val module: Modules, val isSupported: Boolean) : Parcelable
