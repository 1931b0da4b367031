/*
 * These functions fold a collection of ClientCompatibility values into one. All of them return
 * FULL when every entry is FULL, which includes an empty collection, and null when every entry is
 * null. The variants differ in when a mixture counts as PARTIAL.
 */
package io.renbeza.client.meta.impl

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.ClientCompatibility.FULL
import io.renbeza.client.ClientCompatibility.NONE
import io.renbeza.client.ClientCompatibility.PARTIAL

/**
 * Each element is cast to T and mapped, and the results are then folded the same way as
 * combineStrict.
 */
inline fun <reified T> Collection<*>.aggregateMapped(compatibility: (T) -> ClientCompatibility?): ClientCompatibility? {
    val list = map { compatibility(it as T) }
    val count = list.count { it == FULL }
    return when {
        count == list.size -> FULL
        count > 0 -> PARTIAL
        list.any { it != null } -> NONE
        else -> null
    }
}

fun List<ClientCompatibility?>.combine(): ClientCompatibility? {
    val list = this
    val count = list.count { it == FULL }
    return when {
        count == list.size -> FULL
        // Unlike combineStrict, a single entry at or above PARTIAL in enum declaration order is
        // enough. For example, [PARTIAL, NONE] gives PARTIAL here but NONE under combineStrict.
        list.any { it != null && it >= PARTIAL } -> PARTIAL
        list.any { it != null } -> NONE
        else -> null
    }
}

fun List<ClientCompatibility?>.combineStrict(): ClientCompatibility? {
    val list = this
    val count = list.count { it == FULL }
    return when {
        count == list.size -> FULL
        // PARTIAL here needs at least one FULL entry. For example, [FULL, NONE] gives PARTIAL and
        // [PARTIAL, NONE] gives NONE.
        count > 0 -> PARTIAL
        list.any { it != null } -> NONE
        else -> null
    }
}
