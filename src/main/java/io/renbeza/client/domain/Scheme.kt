package io.renbeza.client.domain

import io.renbeza.client.notAvailable


/**
 * [Scheme] describes a payment scheme. The [id] uniquely identifies this scheme.
 *
 * @property id the unique identifier for this [Scheme].
 * @see Scheme.NO_SCHEME
 */
class Scheme(val id: Int, val name: String?) {

    companion object {

        /**
         * The scheme used for id `0`.
         */
        @JvmField
        val NO_SCHEME: Scheme = Scheme(0, "N/A")

        @JvmStatic
        @JvmOverloads
        fun of(id: Int, name: String? = null): Scheme = if (id == 0) NO_SCHEME else Scheme(id, name)

    }

    /**
     * Only the id decides equality, so two schemes with the same id but different names are equal.
     */
    override fun equals(other: Any?): Boolean {
        when {
            other !is Scheme -> return false
            other === this -> return true
        }
        return id == other.id
    }

    override fun hashCode(): Int {
        return id
    }

    override fun toString(): String {
        // An unavailable name prints the id alone, for example 7. Otherwise the id and name are
        // joined by a colon.
        if (name.notAvailable()) {
            return id.toString()
        }
        return "$id:$name"
    }

}
