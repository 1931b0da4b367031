/*
 * Keeps an unrecognised trait. Name "foo" with value "1" gives trait name "unknown:foo" and value
 * "foo=1", printed as "!unknown:foo=[foo=1]".
 */
package io.renbeza.client.meta.receipt

class UnknownTrait(name: String, value: String?) : Trait("$UNKNOWN:$name", 1000), ValueHolder {

    val entry = if (value != null) "$name=$value" else name

    override val value get() = entry

    override val isUnknown = true

    override fun toString() = "${super.toString()}=[$entry]"

}
