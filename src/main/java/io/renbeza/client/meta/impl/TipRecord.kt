/*
 * TipRecord is a tip value holding an amount and an optional employee reference. The reference is
 * trimmed and a blank one becomes null, so null, "" and "  " all compare equal. The hash uses the
 * amount alone, which stays consistent with equals.
 */
package io.renbeza.client.meta.impl

import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Tip

internal class TipRecord(override val amount: Amount, employeeReference: String?) : Tip {
    override val employeeReference: String? = employeeReference?.trim()?.takeIf { it.isNotBlank() }

    override fun equals(other: Any?): Boolean = when {
        other !is TipRecord -> false
        other === this -> true
        else -> amount == other.amount && employeeReference == other.employeeReference
    }

    override fun hashCode(): Int = amount.hashCode()

    override fun toString(): String = amount.toString()

}
