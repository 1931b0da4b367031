package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action

/**
 * An argument [value] given for a [parameter] of an action; the [flags] tell how it was given:
 * bit 1 with a parameter object, bit 2 by name, and bit 4 that its value must be the parameter's.
 */
class ParameterValue<T>(val parameter: Action.Parameter<T>, val value: T, val flags: Int) {

    override fun equals(other: Any?): Boolean = other is ParameterValue<*> && value == other.value && parameter == other.parameter

    override fun hashCode(): Int = value?.hashCode() ?: 0

    override fun toString(): String = "$value~$flags"
}
