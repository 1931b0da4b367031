package io.renbeza.client.meta.dispatch

import io.renbeza.client.Capabilities
import io.renbeza.client.Privilege

/**
 * A condition on capabilities, built from privileges combined by [BinaryCapabilityExpression].
 */
interface CapabilityExpression {

    /** The number of privileges this is built from. */
    val size: Int

    /** Whether [capabilities] meet this condition. */
    fun evaluate(capabilities: Capabilities): Boolean

    /** One side of this expression; a single privilege is its own side. */
    fun reduce(left: Boolean, recursive: Boolean): CapabilityExpression
}

/** The condition that the client holds [privilege]. */
class PrivilegeExpression(val privilege: Privilege) : CapabilityExpression {

    override val size: Int get() = 1

    override fun evaluate(capabilities: Capabilities): Boolean = capabilities.contains(privilege)

    override fun reduce(left: Boolean, recursive: Boolean): CapabilityExpression = this

    override fun equals(other: Any?): Boolean = other is PrivilegeExpression && other.privilege.name == privilege.name

    override fun hashCode(): Int = privilege.name.hashCode()

    override fun toString(): String = privilege.name
}

/**
 * Builds the privilege conditions of actions, and the remote versions some options depend on.
 */
object PrivilegeDefaults {

    /** From this remote version on, the request language is checked and shorter switch-back timeouts pass. */
    @JvmField
    val baseVersion = SdkVersion(1, 0)

    /** From this remote version on, the shortest switch-back timeout passes. */
    @JvmField
    val recentVersion = SdkVersion(1, 1)

    @JvmStatic
    fun single(privilege: Privilege): CapabilityExpression = PrivilegeExpression(privilege)

    /** Any one of [privileges]. */
    @JvmStatic
    fun either(vararg privileges: Any): CapabilityExpression = join(BinaryCapabilityExpression.Operator.OR, privileges)

    /** All of [privileges]. */
    @JvmStatic
    fun both(vararg privileges: Any): CapabilityExpression = join(BinaryCapabilityExpression.Operator.AND, privileges)

    /** Any one of [privileges], listed together as the privileges of one action. */
    @JvmStatic
    fun combined(vararg privileges: Any): CapabilityExpression = either(*privileges)

    private fun join(operator: BinaryCapabilityExpression.Operator, privileges: Array<out Any>): CapabilityExpression =
        privileges.map { it as? CapabilityExpression ?: single(it as Privilege) }
            .reduce { left, right -> BinaryCapabilityExpression(operator, left, right) }
}

/**
 * Reads the privileges of conditions.
 */
object PrivilegeSets {

    /** The privileges [expression] is built from. */
    @JvmStatic
    fun setOf(expression: CapabilityExpression?): Set<Privilege> = when (expression) {
        null -> emptySet()
        is PrivilegeExpression -> setOf(expression.privilege)
        is BinaryCapabilityExpression -> setOf(expression.left) + setOf(expression.right)
        else -> emptySet()
    }

    /** Whether [capabilities] meet [expression]. */
    @JvmStatic
    fun allowed(capabilities: Capabilities, expression: CapabilityExpression): Boolean = expression.evaluate(capabilities)
}
