package io.renbeza.client.meta.bundle

import java.lang.reflect.Proxy

/** A value of an enumerated type that this SDK does not know, by the [name] it came with. */
interface UnknownValue {

    val name: String

}

/**
 * Values of enumerated types, whether an enum or an interface that enums implement (such as
 * RenbezaKeyType), which then also takes the values this SDK does not know.
 */
object Enums {

    /**
     * The constant [name] of the enum [type]; for an interface type, an [UnknownValue] of it whose
     * `unknown` is true, as no known constant of an interface can be looked up.
     */
    fun <T> valueOf(name: String, type: Class<T>): T {
        if (type.isEnum) return type.enumConstants.first { (it as Enum<*>).name == name }
        require(type.isInterface) { "!enum: ${type.name}" }
        val value = Proxy.newProxyInstance(type.classLoader, arrayOf(type, UnknownValue::class.java)) { proxy, method, args ->
            when (method.name) {
                "getName", "toString" -> name
                "getUnknown" -> true
                "hashCode" -> name.hashCode()
                "equals" -> args[0] === proxy || args[0] is UnknownValue && type.isInstance(args[0]) && (args[0] as UnknownValue).name == name
                else -> throw UnsupportedOperationException("${method.name}: $name")
            }
        }
        return type.cast(value)
    }

    /** [value] as a value of an enumerated type: an enum constant or an [UnknownValue], else null. */
    fun resolve(value: Any?): Any? = value.takeIf { it is Enum<*> || it is UnknownValue }

}
