package io.renbeza.client.meta.dispatch

import io.renbeza.client.delegate
import android.os.PersistableBundle
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import java.util.Locale
import java.util.Objects

/**
 *
 * Represents a response message.
 *
 * @property messageCode The message code.
 * @property messages The localised messages.
 * @property domain The message domain.
 * @constructor Creates an instance with the provided parameters.
 */

@Suppress("SpellCheckingInspection")
class Message2(
        val messageCode: String,
        val messages: Map<Locale, String>,
        val domain: String
) : AidAppendable {

    companion object Formatter {

        /**
         * The "message" field is the code plus the null-locale or first message, as in toString,
         * so messages must not be empty.
         */
        internal fun <T> appendFields(builder: OutputBuilder<T>,
                                      message:Message2,
                                      alternate: Boolean,
                                      index: Int? = null): OutputBuilder<T> {
            return builder
                    .field("code", message.messageCode)
                    .field("message", message.describe(null))
                    .field("domain", message.domain)
                    .field("messages", message.messages, alternate = alternate)
        }

        /**
         * Backs SHORT_STRING output.
         */
        fun codeOf(message: Message2) : String {
           return message.messageCode
        }

        /**
         * Alternate text is the bare code. Plain text adds the localised message.
         */
        fun textOf(message: Message2, alternate: Boolean) : String {
            if (alternate) {
                return message.messageCode
            }
            return message.describe(null)
        }

        fun toBundle(message: Message2, type: OutputType<PersistableBundle>, alternate:Boolean): PersistableBundle {
            return appendFields(BundleOutput(type), message, alternate).build()
        }

        fun toText(message: Message2, type: OutputType<String>, alternate: Boolean, index: Int?): String {
            return appendFields(CsvOutput(type, index), message, alternate, index).build()
        }

        fun toJson(message: Message2, type: OutputType<String>, alternate:Boolean): String {
            return appendFields(JsonOutput(type), message, alternate).build()
        }

    }


    /**
     *
     * Checks if the provided object is an equal message.
     *
     * @return `true` if equal message,
     * or else `false`.
     */

    override fun equals(other: Any?): Boolean {
        if (other !is Message2) return false
        if (other === this) return true
        // Equal messages always share a code hash, which lets hashCode rely on the code alone.
        return messageCode == other.messageCode
                && domain == other.domain
                && messages == other.messages
    }


    /**
     *
     * Returns the message code hash.
     *
     * @return the message code hash.
     */

    override fun hashCode(): Int {
        // This must stay consistent with equals, which compares codes, domain and messages.
        return Objects.hashCode(messageCode)
    }


    /**
     *
     * Returns the code hash as [hashCode].
     *
     * @return the code hash.
     */

    fun codeHashCode() = Objects.hashCode(messageCode)


    /**
     *
     * Returns the localised message describing the code.
     *
     * @param locale The required locale, or else `null` (falls back to the
     * first message if no message exists for the locale).
     *
     * @return the localised message.
     */

    fun localisedMessage(locale: Locale?): String {
        // A null or absent locale falls back to the first value. An empty map throws
        // NoSuchElementException, and so do describe and toString.
        return messages[locale] ?: messages.values.first()
    }


    /**
     *
     * Returns a verbose description including the code and the message
     * associated with the provided locale.
     *
     * ### E_CODE - Localised message
     *
     * @return the verbose description.
     * @param locale The required locale, or else `null` (falls back to the
     * first message if no message exists for the locale).
     */

    fun describe(locale: Locale?): String = "$messageCode - ${localisedMessage(locale)}"


    /**
     *
     * @return the verbose description without a specific locale.
     */

    override fun toString() = describe(null)


    override fun <T> appendTo(
        builder: OutputBuilder<T>,
        alternate: Boolean,
        index: Int?,
    ): OutputBuilder<T> {
        // Shares appendFields, so builder output carries the same fields as toBundle, toText and
        // toJson.
        return appendFields(builder, this, alternate, index)
    }


    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(
        type: OutputType<T>,
        alternate: Boolean,
        index: Int?,
        logLevel: Int?,
        tag: String?
    ): T? {
        // Dispatch uses the delegate type, while conversions still receive the requested type.
        return when (type.delegate()) {
            OutputTypes.STRING -> textOf(this, alternate) as T
            OutputTypes.SHORT_STRING -> codeOf(this) as T
            OutputTypes.JSON -> toJson(this, type as OutputType<String>, alternate) as T
            // Renders JSON under the requested type's locale and currency, then parses it. A null
            // string stays null.
            OutputTypes.JSON_OBJECT -> toOutput(OutputTypes.JSON.localise(type), alternate, index, logLevel, tag).parseJson() as T
            OutputTypes.CSV -> toText(this, type as OutputType<String>, alternate, index) as T
            OutputTypes.BUNDLE -> toBundle(this, type as OutputType<PersistableBundle>, alternate) as T
            else -> type.render(this, alternate, index, logLevel, tag)
        }
    }
}

/** The message of a failure. */
typealias Message = Message2
