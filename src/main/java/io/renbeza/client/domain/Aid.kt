package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.OutputType

/**
 * Specifies an EMV application id (**AID**) together with its scheme and name.
 */
interface Aid : Output {

    /** The associated scheme, if any. */
    val scheme: String?

    /** The **AID** value. */
    val aid: String

    /** The associated name of this **AID**. */
    val name: String

    /**
     * Tries to find the specified [aid] as a more complete **AID** related to this **AID**.
     * If there is no such **AID**, then `null` is returned.
     */
    fun extended(aid: String?): Aid?

    /**
     * Returns `true` if the specified [aid] is related to this **AID**.
     */
    fun related(aid: Aid?): Boolean {
        // Compares by the aid string only. A null Aid turns into a null string, which the String
        // overload must accept.
        return related(aid?.aid)
    }

    /**
     * Returns `true` if the specified [aid] is related to this **AID**.
     */
    fun related(aid: String?): Boolean

    /**
     * Returns `true` if the specified [aid] is contained by this **AID**.
     */
    fun contains(aid: Aid?): Boolean {
        // Same delegation as related: only the aid string is checked, and null is passed through.
        return contains(aid?.aid)
    }

    /**
     * Returns `true` if the specified [aid] is contained by this **AID**.
     */
    fun contains(aid: String?): Boolean

    /**
     * Abstract so implementations define value equality, which must agree with hashCode.
     */
    override fun equals(other: Any?): Boolean

    override fun hashCode(): Int
    override fun toString(): String

    /**
     * Always `true`, as an **AID** is immutable.
     */
    override fun immutable(): Boolean {
        // Fixed to true for every implementation unless it is overridden.
        return true
    }

    /**
     * Encodes this object as a property, serialization, or string.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T?

}
