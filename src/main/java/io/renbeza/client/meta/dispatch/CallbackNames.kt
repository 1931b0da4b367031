package io.renbeza.client.meta.dispatch

import io.renbeza.client.meta.CallbackIds

/**
 * The names of the callback ids of [CallbackIds], for example 110 is "onFailure".
 */
object CallbackNames {

    private val names: Map<Int, String> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        CallbackIds::class.java.declaredFields
            .filter { it.name.startsWith("CALLBACK_") && it.type == Int::class.javaPrimitiveType }
            .associate { field ->
                field.isAccessible = true
                // CALLBACK_ON_FAILURE gives "onFailure", CALLBACK_REQUEST_FOR gives "requestFor".
                val words = field.name.removePrefix("CALLBACK_").lowercase().split('_')
                field.getInt(null) to words.first() + words.drop(1).joinToString("") { it.replaceFirstChar(Char::titlecase) }
            }
    }

    /** The name of [callbackId], with the id appended when [withId], or null when unknown. */
    @JvmStatic
    @JvmOverloads
    fun describe(callbackId: Int?, withId: Boolean = false): String? {
        val name = names[callbackId ?: return null] ?: return if (withId) callbackId.toString() else null
        return if (withId) "$name($callbackId)" else name
    }

    @JvmStatic
    @JvmOverloads
    fun name(callbackId: Int?, withId: Boolean = false): String? = describe(callbackId, withId)

    @JvmStatic
    @JvmOverloads
    fun nameOf(callbackId: Int?, withId: Boolean = false): String? = describe(callbackId, withId)

    @JvmStatic
    @JvmOverloads
    fun toCallbackName(callbackId: Int?, withId: Boolean = false): String? = describe(callbackId, withId)
}

typealias Callbacks = CallbackNames

typealias Describer = CallbackNames

typealias StatIds = CallbackNames
