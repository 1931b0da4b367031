package io.renbeza.client.meta.receipt

import io.renbeza.client.meta.format.LocalisedFields
import io.renbeza.client.meta.format.ReceiptFields
import io.renbeza.client.meta.format.normalizeFieldName
import java.util.regex.Pattern

sealed interface Selector {

    val isNegated: Boolean

    fun matches(data: LocalisedFields, value: String): Boolean

    companion object FACTORY {

        const val selfName = "this"

        /**
         * Parses syntax like,
         *
         *     :CARDTYPE=GIROCARD
         *     :CARDTYPE=GIROCARD|MAESTRO|VM
         *     :EXPR:MONEY,CARDNUMBER=\\*\\*\\*\\*3456
         *     :CARDTYPE!=GIROCARD
         */
        @JvmStatic
        fun parse(namesAndRegex: String): Selector =
            if (namesAndRegex[0] == ':') {
                // The first '=' splits names from the regex, so the regex may contain '=' but a
                // name cannot.
                val pos = namesAndRegex.indexOf('=')
                if (pos != -1) {
                    val regex = namesAndRegex.substring(pos + 1)
                    val names = namesAndRegex.substring(1, pos)
                    var isNegated = false
                    // For ":CARDTYPE!=GIROCARD" the names part is "CARDTYPE!", so a trailing '!'
                    // marks negation.
                    val namesClean = if (names.endsWith("!")) {
                        isNegated = true
                        names.dropLast(1)
                    } else names

                    // AND is tried before OR, and the first operation that splits into more than
                    // one name wins. There is no nesting: "A AND B OR C" yields the names "A" and
                    // "B OR C".
                    CompositeSelector.Operation.values().forEach operation@ { operation ->
                        val nameSet = namesClean.split(Regex("\\s+${operation.name}\\s+", RegexOption.IGNORE_CASE)).toSet()
                        if (nameSet.size > 1) {
                            // This returns from parse itself, not just from the lambda, because
                            // forEach is inline.
                            return combineNegated(regex, operation, isNegated, *nameSet.toTypedArray())
                        }
                    }

                    // A selector with one name, or none, falls through to a single pattern
                    // selector.
                    namedNegated(regex, namesClean, isNegated)
                } else namedNegated(namesAndRegex, null, false)
            } else namedNegated(namesAndRegex, null, false)

        /**
         * Combines the selectors of the given names with the operation.
         */
        @JvmStatic
        fun combine(regex: String?, operation: CompositeSelector.Operation, vararg names: String) =
            combineNegated(regex, operation, false, * names)

        /**
         * This method is used by the parser to create tag match selectors.
         *
         * Evaluates the regex against the value of each named field, combining the results with the operation.
         */
        @JvmStatic
        fun combineNegated(regex: String?, operation: CompositeSelector.Operation, isNegated: Boolean, vararg names: String) =
            if (names.isEmpty()) namedNegated(regex, null, isNegated) else {
                // A linked set keeps the input order, so evaluation and toString follow the order
                // of the names.
                val selectorSet = linkedSetOf<PatternSelector>()
                names.forEach { name -> namedNegated(regex, name, isNegated).also { selectorSet += it }}
                when (selectorSet.size) {
                    // A single selector is returned bare rather than wrapped in a composite.
                    1 -> selectorSet.first()
                    else -> CompositeSelector(operation, selectorSet)
                }
            }

        /**
         * Matches the regular expression against the value of the named field.
         */
        @JvmStatic
        fun named(regex: String?, name: String?) = namedNegated(regex, name, false)

        /**
         * Evaluates the regular expression against the value of the named field. Note that a field value cannot be null.
         */
        @JvmStatic
        fun namedNegated(regex: String?, name: String?, isNegated: Boolean): PatternSelector {
            // An explicit NullPointerException is thrown for Java callers, which can pass null.
            if (regex == null) throw NullPointerException("!regex")
            // Names must already be trimmed. Splitting in parse removes the whitespace around
            // operation words.
            require(name == null || name == name.trim()) { "!'$name'" }

            // Validate that the field must exist.
            if (name != null && name.startsWith("FIELD_") && !ReceiptFields.isKnownField(name.normalizeFieldName())) {
                throw IllegalArgumentException("!$name=$regex")
            }

            // 'this' refers to the value of the named field, so a name is required.
            if (regex == selfName && (name == null || name.isBlank())) {
                throw IllegalArgumentException("'$selfName' requires a name")
            }

            return try {
                // 'this' is stored as a null pattern, which PatternSelector treats as a
                // case-insensitive equality test.
                PatternSelector(if (regex == selfName) null else Pattern.compile(regex), name, isNegated)
            } catch (e: IllegalArgumentException) {
                // PatternSyntaxException is an IllegalArgumentException, so a bad regex passes
                // through unwrapped.
                throw e
            } catch (e: Exception) {
                // Any other failure is wrapped, with the regex as the message.
                throw IllegalArgumentException(regex, e)
            }
        }
    }
}
