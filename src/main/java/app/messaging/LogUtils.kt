/*
 * Logging extensions that tag each Android log line with the calling class's simple name and
 * prefix the message with the caller's method and line.
 */
package app.messaging

import android.util.Log

// Each function reads the caller's frame (index 1) for the tag and the method name.
internal fun Any.debug(msg: String) {
	val element = Throwable().stackTrace[1]
	Log.d(element.classTag, formatLog(element, msg))
}

internal fun Any.error(msg: String) {
	val element = Throwable().stackTrace[1]
	Log.e(element.classTag, formatLog(element, msg))
}

internal fun Any.verbose(msg: String) {
	val element = Throwable().stackTrace[1]
	Log.v(element.classTag, formatLog(element, msg))
}

/**
 * Returns the receiver, so a warning can sit inside an expression chain.
 */
internal fun <T : Any> T.warn(msg: String): T {
	val element = Throwable().stackTrace[1]
	Log.w(element.classTag, formatLog(element, msg))
	return this
}

private fun formatLog(stackTraceElement: StackTraceElement, msg: String): String {
	return stackTraceElement.methodName + "():" + stackTraceElement.lineNumber + ": " + msg
}

private val StackTraceElement.classTag: String
	get() = className.substringAfterLast(".")
