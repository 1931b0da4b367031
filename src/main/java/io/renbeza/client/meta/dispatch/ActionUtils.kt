/*
 * Shared helpers for action dispatch. They build failures that match the integrator environment
 * and can throw them, and they wrap parameters with flag bits. They resolve supportability through
 * a chain of fallbacks, pick a message id by protocol version, and build limit checks. They add an
 * environment prefix to names and gather the privileges declared by `Require` on an action's
 * interfaces. The privilege lookup walks interfaces and superclasses depth first and collects only
 * interfaces that can be assigned to the requested action type.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.capitalize
import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Privileges
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.protocol.MessageId2
import io.renbeza.client.meta.protocol.ProtocolVersion
import io.renbeza.client.meta.util.Labeled
import java.util.Locale

/**
 * Matches any single character that is not an ASCII letter or digit.
 */
internal val NON_ALPHANUMERIC = "[^a-zA-Z0-9]".toRegex()

/**
 * Matches any character outside the allowed set of letters, digits and `* + . / = - _ \`.
 */
internal val PATH_CHARS = "[^a-zA-Z0-9*+./=\\-_\\\\]".toRegex()

internal const val MAX_DEPTH = 8
internal const val FLAG_NONE = 0
/**
 * Each flag has its own bit (values 1, 2 and 4), so the flags can be combined with `or` and tested
 * with `and`.
 */
internal const val FLAG_LEFT = 1 shl 0
internal const val FLAG_RIGHT = 1 shl 1
internal const val FLAG_BOTH = 1 shl 2
internal const val STRICT_MODE = true
internal const val LENIENT_MODE = false
internal const val CHECK_ENABLED = true
internal const val CHECK_DISABLED = false

internal val EMPTY_PAIR: Pair<Int?, Any?> = Pair(null, null)

/**
 * The return type is `Nothing`, so a call can stand where a value is expected. The thrown type
 * follows `failureOf`.
 */
internal fun fail(environment: IntegratorEnvironment?, callbackId: Int?, message: String, detailedCode: Int? = null, cause: Throwable? = null): Nothing {
    throw failureOf(environment, callbackId, message, detailedCode, cause)
}

/**
 * Gives true when the invocation is null or its action is not a `QuarantineAction`. Only a
 * `QuarantineAction` can answer false, through its own flag.
 */
internal fun checkQuarantine(invocation: ActionInvocation<*>?): Boolean {
    return (invocation?.action as? QuarantineAction)?.isQuarantined ?: true
}

/**
 * A Boolean is returned as is. An ActionParameter has no check on arg and gives null, so the
 * event it stands for stays awaited. Anything else gives null.
 */
internal fun Any?.asBoolean(arg: Any?): Boolean? {
    if (this != null) {
        return if (this is Boolean) {
            this
        } else if (this is ActionDescriptor.ActionParameter) {
            null
        } else {
            null
        }
    }
    return null
}

/**
 * Takes the first value that is set: the parameter's own supportability, then the given one, then
 * `PARTIAL`.
 */
internal fun ParameterValue<*>.resolveSupportability(supportability: ClientCompatibility?): ClientCompatibility {
    return parameter.supportability ?: supportability ?: ClientCompatibility.PARTIAL
}

/**
 * Request options come before the client-wide options, and `PARTIAL` is still the last fallback.
 */
internal fun ParameterValue<*>.resolveSupportability(request: ManagedRequest): ClientCompatibility {
    return resolveSupportability(request.options.supportability ?: request.manager.client.options.supportability)
}

internal fun <T> resolveParameter(parameters: Any?, parameter: Action.Parameter<T>?, value: T): ParameterValue<T> {
    // Bit 0 is set when `parameters` is non-null. A null `parameter` is replaced with the null
    // parameter and adds 6, otherwise 4 is added. For example, non-null parameters with a null
    // parameter give 1 or 6 = 7.
    return ParameterValue(parameter ?: Action.Parameter.Factory.nullParameter(), value, (if (parameters == null) 0 else 1) or if (parameter == null) 6 else 4)
}

internal fun <T> parameterValueOfName(parameters: Any?, name: T, value: T): ParameterValue<T> {
    // Bit 1 is always set, and bit 0 is added for non-null parameters, so null parameters give 2
    // and non-null give 3.
    return ParameterValue(Action.Parameter.Factory.of(name), value, (if (parameters == null) 0 else 1) or 2)
}

/**
 * Maui and Xamarin environments get their own failure types. Any other environment, including
 * null, gets a plain `EnvironmentFailure` labelled with `environmentName`.
 */
internal fun failureOf(environment: IntegratorEnvironment?, callbackId: Int?, message: String, detailedCode: Int? = null, cause: Throwable? = null): EnvironmentFailure {
    return if (environment is IntegratorEnvironment.MauiEnvironment) {
        MauiFailure(callbackId, message, detailedCode, cause)
    } else {
        if (environment is IntegratorEnvironment.XamarinEnvironment) XamarinFailure(callbackId, message, detailedCode, cause) else EnvironmentFailure(environmentName(environment), callbackId, message, detailedCode, cause)
    }
}

// Picks the newer message id for protocols at or above the given version, else the older one.
internal fun selectByVersion(minVersion: ProtocolVersion, newer: MessageId2, older: MessageId2): ActionDescriptor.MessageResolver {
    return object : ActionDescriptor.MessageResolver {
        override fun resolve(info: ActionInvocation<*>, protocol: ProtocolVersion): MessageId2 {
            return if (protocol >= minVersion) newer else older
        }

        override fun toString(): String {
            // Describes only the newer id.
            return newer.toString()
        }
    }

}

// Check that passes for values below the given limit; no check without a limit.
internal fun <T : Comparable<T>> lessThan(limit: T?): ValueCheck<T>? {
    if (limit == null) {
        return null
    }
    return object : ValueCheck<T>, Labeled {
        /**
         * The label is just the limit's text, so `toString` shows only the bound.
         */
        override val name: String = limit.toString()

        override fun toString(): String {
            return name
        }

        override fun test(arg: Any?, value: T): Boolean {
            // The comparison is strict, so a value equal to the limit fails.
            return value < limit
        }
    }
}

internal fun isBindingEnvironment(binding: IntegratorEnvironment?): Boolean {
    return binding is IntegratorEnvironment.MauiEnvironment || binding is IntegratorEnvironment.XamarinEnvironment
}

/**
 * Only Maui and Xamarin names get the capitalized environment prefix. The `contains` check ignores
 * case, so with a prefix `abc` the name `Open` becomes `AbcOpen`, while `abcOpen` is left
 * unchanged.
 */
internal fun qualify(environment: IntegratorEnvironment?, name: String): String {
    return if (isBindingEnvironment(environment)) {
        val prefix = environmentName(environment)
        if (!name.contains(prefix, true)) prefix.capitalize(Locale.US) + name else name
    } else {
        name
    }
}

internal fun findPrivileges(action: Action<*>, actionType: Class<out Action<*>> = Action::class.java): Set<Privileges> {
    return collectPrivileges(action, actionType)
}

private fun collectPrivileges(action: Action<*>, actionType: Class<out Action<*>>): Set<Privileges> {
    return mutableSetOf<Privileges>().apply {
        // A delegating action is judged by the type it declares, so annotations on the delegated
        // type count rather than those on the wrapper class.
        val actualType = if (action is DelegatingAction<*>) action.actionType else action.javaClass
        val actionTypes = findAssignable(actionType, actualType)
        // The annotations of all matching interfaces are merged into one set, which removes
        // duplicates before it is sorted.
        actionTypes
            .mapNotNull { it.getAnnotation(Require::class.java) }
            .map { it.privileges }
            .forEach { addAll(it) }
    }.toSortedSet()
}

private fun findAssignable(actionType: Class<out Action<*>> = Action::class.java, type: Class<*>): Set<Class<*>> {
    return mutableSetOf<Class<*>>().apply {
        collectAssignable(actionType, type, this)
    }
}

/**
 * Walks the interfaces before the superclass. The `types` set holds only the interfaces that were
 * added, so types that don't match can be visited more than once.
 */
private fun collectAssignable(actionType: Class<out Action<*>>, type: Class<*>, types: MutableSet<Class<*>>) {
    // A type is added only when the requested action type is an interface and can be assigned from
    // it. Classes are walked through but never added.
    if (actionType.isAssignableFrom(type) && actionType.isInterface) {
        types += type
    }
    for (face in type.interfaces) {
        if (!types.contains(face)) {
            collectAssignable(actionType, face, types)
        }
    }
    type.superclass?.let { superClass ->
        if (!types.contains(superClass)) {
            collectAssignable(actionType, superClass, types)
        }
    }
}
