/*
 * Holds the API version string constants; only "v1" is defined.
 */
package com.talnora.smartposapi.core.constants

object ApiVersions {

    const val API_V1 = "v1"

}
