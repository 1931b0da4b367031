package io.renbeza.client.meta.util

/** The result of [block], or null when it throws. */
inline fun <R> safely(block: () -> R): R? = try {
    block()
} catch (e: Exception) {
    null
}

/**
 * Runs [block] on this thread renamed to [name] followed by [tag], for example "renbeza-thread!
 * 300-12"; the thread gets its own name back afterwards.
 */
inline fun <R> runNamed(tag: String, name: String, block: () -> R): R {
    val thread = Thread.currentThread()
    val original = thread.name
    thread.name = "$name $tag"
    try {
        return block()
    } finally {
        thread.name = original
    }
}

/** True for the boxed value of a Java primitive type, which is compared by equality only. */
val Any?.isPrimitiveType: Boolean
    get() = this != null && this.javaClass.kotlin.javaPrimitiveType != null
