package io.renbeza.client.meta.util

/** Short forms of the steps a request went through. */
object StateFormat {

    /**
     * [prefix] followed by one digit a step: 1 when it was reached (is set, and not false), else 0.
     * For example ("s:", time, null, true) gives "s:101".
     */
    fun format(prefix: String, vararg steps: Any?): String =
        steps.joinToString("", prefix) { if (it == null || it == false) "0" else "1" }

}
