/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.calderex.vt.sdk.partner.client

abstract class PartnerClientExternalSyntheticApiModelOutline0 {
}
