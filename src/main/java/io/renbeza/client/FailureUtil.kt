package io.renbeza.client

import io.renbeza.client.meta.HandledThread
import io.renbeza.client.meta.InternalRenbezaApi
import io.renbeza.client.meta.dispatch.ErrorFactory

/**
 * An (optional) nested failure: the failure of the [FailureException] held as error, unless it is
 * this failure itself.
 */
fun Failure?.cause(): Failure? {
    // A null receiver, or a failure without an error, has no nested failure.
    val error = this?.error

    if (error !is FailureException) {
        return null
    }

    val failure = error.failure

    // A failure whose exception wraps itself is not its own cause. This stops rootCause from
    // recursing on the same failure.
    if (failure == null || failure == this) {
        return null
    }

    return failure
}

/**
 * Get the root failure. Since a failure can wrap another failure, this function follows the nested
 * failures to the last one. If there is no nested failure this failure is returned.
 * If `null` is specified directly the result is `null`.
 */
fun Failure?.rootCause(): Failure? {
    // Follows nested failures one level at a time. With none, the receiver itself is returned, so
    // a non-null receiver always gives a non-null result.
    return cause()?.let {
        return if (it === this) this else it.rootCause()
    } ?: this
}

/**
 * Get the root failure of this throwable or of its causes, or `null` if there is none.
 */
fun Throwable?.rootCause(): Failure? {
    if (this != null) {
        if (this is FailureException) {
            return failure.rootCause()
        }

        // Guards against a throwable that is its own cause. A null cause recurses once and yields
        // null.
        if (cause != this) {
            return cause.rootCause()
        }
    }

    return null
}

/**
 * Unwrap the failure of a failure, failure exception, throwable cause chain, outcome or result.
 * If no failure is found `null` is returned.
 */
@InternalRenbezaApi
fun Any?.failure(): Failure? {
    var p = this

    while (true) {
        // FailureException is matched before Throwable, so its failure is returned instead of
        // walking its cause chain.
        when (p) {
            is Failure -> return p
            is FailureException -> return p.failure
            is Throwable -> {
                val cause = p.cause

                // Stops at the end of the chain, or at a throwable that is its own cause, to avoid
                // looping forever.
                if (cause == null || cause === p) {
                    return null
                }

                p = cause
            }

            is Result<*> -> {
                val v = p.exceptionOrNull()
                // A successful Result holds no exception and so no failure. A failed one is
                // unwrapped again from its exception.
                return if (v == null) null else v.failure()
            }

            is Outcome<*> -> return p.failure
            else -> return null
        }
    }
}

/**
 * Determine if the specified throwable or outcome has a failure outcome with the specified code. If
 * the outcome has no 'failure', as indicated by [Failure.getCode] then `false` is returned.
 *
 * An [AbortException] only matches the code 800.
 */
infix fun Any?.hasCode(code: Int): Boolean {
    // A null receiver never matches any code.
    var value: Any? = this ?: return false

    while (true) {
        if (value is Failure) {
            if (value.code == code) {
                break
            }

            // On a mismatch, retries with the failure nested in this failure's error. It stops
            // when there is none or when it points back to the same failure.
            val cause = value.error.failure()

            if (cause == null || cause == value) {
                return false
            }

            value = cause
            continue
        }

        if (value is FailureException) {
            // Match either the failure or the cause of the exception
            if (value.failure hasCode code || value.cause hasCode code) {
                break
            }

            return false
        }

        if (value is AbortException) {
            // The cause chain of an AbortException is never followed.
            if (code == 800) {
                break
            }

            return false
        }

        if (value is Throwable) {
            if (value.cause === null || value.cause === value) {
                return false
            }

            value = value.cause
            continue
        }

        if (value is Outcome<*>) {
            // A null failure matches none of the branches and ends the loop as false.
            value = value.failure
            continue
        }

        if (value is Result<*>) {
            // A successful Result yields null and falls through to false.
            value = value.exceptionOrNull();

            if (value != null) {
                continue
            }
        }

        return false
    }

    return true;
}


/**
 * Determine if the specified throwable or outcome has a failure outcome with any of the specified
 * codes. If the outcome has no 'failure', as indicated by [Failure.getCode] then `false`
 * is returned.
 */
fun Any?.hasFailureCode(code: Int, vararg codes: Int): Boolean {
    // Matching any one of the codes is enough. The leading code parameter guarantees at least one
    // code is checked.
    if (this hasCode code) {
        return true
    }

    for (other in codes) {
        if (this hasCode other) {
            return true
        }
    }

    return false
}

fun failureHandlerOf(@HandledThread onFailure: FailureHandlerOnFailure): FailureHandler {
    return FailureHandler.of(onFailure)
}

/**
 * Components 1 to 9 fix the destructuring order, e.g. val (requestId, requestCode, code) =
 * failure. Reordering them silently changes what callers receive.
 */
operator fun Failure.component1(): String? {
    return requestId
}

operator fun Failure.component2(): Long? {
    return requestCode
}

operator fun Failure.component3(): Int {
    return code
}

operator fun Failure.component4(): Int? {
    return detailedCode
}

operator fun Failure.component5(): String {
    return message
}

operator fun Failure.component6(): Tier {
    return origin
}

operator fun Failure.component7(): String {
    return version
}

operator fun Failure.component8(): Throwable? {
    return error
}

operator fun Failure.component9(): String? {
    return failureMessage
}

/**
 * Throws an error for a deprecated API.
 */
@InternalRenbezaApi
fun deprecationError(reason: String): Nothing = throw ErrorFactory.wrapError(UnsupportedOperationException("deprecated: $reason"))
