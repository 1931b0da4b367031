/*
 * Orders byte arrays by their first differing signed byte, then by length; both arguments must be
 * non-null.
 */
package app.messaging

internal class ByteArrayComparator : Comparator<ByteArray?> {
	override fun compare(o1: ByteArray?, o2: ByteArray?): Int {
		for (i in 0 until o1!!.size.coerceAtMost(o2!!.size)) {
			val diff = o1[i] - o2[i]
			if (diff != 0) return diff
		}

		return o1.size - o2.size
	}

	companion object {
		val instance: ByteArrayComparator = ByteArrayComparator()
	}
}
