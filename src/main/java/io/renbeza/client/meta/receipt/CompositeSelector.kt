/*
 * Combines several selectors into one, testing them in set order and stopping early: OR stops at
 * the first match, AND at the first miss.
 */
package io.renbeza.client.meta.receipt

import io.renbeza.client.meta.format.LocalisedFields

class CompositeSelector(
    val operation: Operation = Operation.AND,
    val matchers: Set<Selector>
): Selector {

    override fun matches(data: LocalisedFields, value: String): Boolean {
        // Starting false means an empty matcher set never matches, even for AND.
        var isMatch = false
        for (it in matchers) {
            isMatch = it.matches(data, value)
            if (operation === Operation.OR) {
                if (isMatch) break
            } else {
                if (!isMatch) break
            }
        }
        return isMatch
    }

    /**
     * Negation is read from the first matcher only, and first() throws on an empty set.
     */
    override val isNegated get() = matchers.first().isNegated

    override fun toString(): String = "$operation:$matchers"

    /**
     * The match operation.
     */
    enum class Operation {
        AND, OR
    }
}
