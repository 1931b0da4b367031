package io.renbeza.client.meta.text

data class TextSpan(val start: Int, val length: Int, val end: Int, val width: Int) {
	
	/**
	 * Pads in three steps: to start, then to start + length with filling, then to width.
	 */
	fun pad(filling: String): String {
		return "".padTo(start).padTo(start + length, filling).padTo(width)
	}
	
	override fun toString(): String = "Length(start=$start, length=$length, end=$end, width=$width)"
	
}
