package io.renbeza.client.meta.request

/**
 * Whether a text has any visible character; null, empty and blank texts have none.
 */
internal object HasText : (CharSequence?) -> Boolean {

    override fun invoke(text: CharSequence?): Boolean = !text.isNullOrBlank()

}
