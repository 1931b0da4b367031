package io.renbeza.client.domain

/**
 * Supplies the country to fall back to when a lookup finds none.
 */
fun interface DefaultCountry {

    operator fun invoke(): Country?

}
