package io.renbeza.client.meta.util

import java.lang.reflect.Modifier

/**
 * The names of the constants of [type] that [source] declares (those starting with [prefix] when
 * one is given), by their value: for example 0xc8 of LocalisedTextIds is "TEXT_CONFIRM_STORE_CARD".
 */
class IdTextLookup<T : Any>(private val type: Class<T>, private val prefix: String?, private val source: Any) {

    /** The first declared name of each value. */
    private val names: Map<T, String> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        val primitive = type.kotlin.javaPrimitiveType
        source.javaClass.declaredFields
            .filter { Modifier.isStatic(it.modifiers) && (it.type == type || it.type == primitive) && (prefix == null || it.name.startsWith(prefix)) }
            .reversed()
            .associate { it.isAccessible = true; type.cast(it.get(null)) to it.name }
    }

    /** The name of [id], after the name of [source] when [qualify]; null for an unknown id. */
    fun lookup(id: T?, qualify: Boolean = false): String? {
        val name = names[id ?: return null] ?: return null
        return if (qualify) source.javaClass.simpleName + "." + name else name
    }

}
