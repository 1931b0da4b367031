/*
 * Defines the closed set of environments a client can target, each pairing a service package name
 * with fixed bytes returned by signature(). The constructor is private and the class sealed, so
 * the four nested objects are the only instances. The when inside signature() is therefore
 * exhaustive without an else, and adding an environment will not compile until it gets a branch
 * there. Every object is a data object, so its equality and toString come from the object itself.
 */
package com.calderex.vt.sdk.partner.client

/**
 * Base class for environment configuration with sealed class implementation
 */
sealed class Environment private constructor(
    val servicePackageName: String
) {

    /**
     * Builds a new array on each call, so a caller that changes the returned bytes does not affect
     * later calls; internal visibility keeps it inside this module.
     */
    internal fun signature(): ByteArray {
        return when (this) {
            // Each of the three fixed arrays below holds 32 bytes, listed one value per line as
            // signed Kotlin bytes.
            Development -> byteArrayOf(
                -40,
                35,
                -8,
                -67,
                -121,
                -85,
                95,
                -70,
                35,
                45,
                -85,
                92,
                -38,
                -27,
                69,
                -34,
                70,
                -104,
                119,
                -93,
                -23,
                64,
                125,
                56,
                -25,
                -128,
                -50,
                123,
                51,
                81,
                -53,
                -82
            )

            Production -> byteArrayOf(
                8,
                -73,
                71,
                -90,
                -110,
                -49,
                66,
                7,
                79,
                35,
                -126,
                25,
                -31,
                66,
                95,
                -49,
                61,
                80,
                -101,
                -11,
                -30,
                66,
                -116,
                125,
                37,
                -55,
                -92,
                92,
                92,
                90,
                73,
                100
            )

            UnitTest -> byteArrayOf(
                95,
                120,
                -61,
                50,
                116,
                -28,
                63,
                -87,
                -34,
                86,
                89,
                38,
                92,
                29,
                -111,
                126,
                37,
                -64,
                55,
                34,
                -36,
                -80,
                -72,
                -46,
                125,
                -72,
                -43,
                -2,
                -86,
                -127,
                57,
                83
            )

            // LocalTest is the one branch with no fixed bytes and returns a zero-length array.
            LocalTest -> byteArrayOf()
        }
    }

    /**
     * Development environment configuration
     */
    data object Development : Environment(
        servicePackageName = "eu.nets.mypayments.mock"
    )

    /**
     * Test environment configuration
     */
    data object UnitTest : Environment(
        servicePackageName = "test.package.name"
    )

    /**
     * Production environment configuration
     */
    data object Production : Environment(
        servicePackageName = "eu.nets.mypayments"
    )

    /**
     * Local test environment configuration
     */
    data object LocalTest : Environment(
        servicePackageName = "com.calderex.vt.partner.testapp.svc.TestAppSvc"
    )

}
