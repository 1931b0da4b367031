package com.talnora.smartposapi.core.constants

/**
 * These constants are keys for binding extras, not the values sent.
 */
object BindingExtras {

    /**
     * Binding extra that specifies the API version to be used.
     */
    const val API_VERSION = "version"

}
