/*
 * Decides a locale's text direction and detects template tags in text, and edits a group's
 * template list in place. The list helpers cast the group's templates() result to LinkedList, so
 * they throw ClassCastException for any other list type. isLtr is the negation of isRtl, so a null
 * or failing locale counts as left-to-right.
 */
@file:JvmName("Templates")
@file:JvmMultifileClass

package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.Group
import io.renbeza.client.meta.receipt.Template
import java.util.LinkedList
import java.util.Locale

/**
 * Returns `true` unless [isRtl] returns `true` for the locale.
 */
fun isLtr(locale: Locale?): Boolean = !isRtl(locale)

internal fun Group.replaceTemplate(old: Template, new: Template) {
    val list = templates() as LinkedList<Template>
    // Replaces the first occurrence of old; indexOf gives -1 when old is absent, so the set call
    // throws IndexOutOfBoundsException.
    list[list.indexOf(old)] = new
}

internal fun Group.addTemplate(template: Template) = (templates() as LinkedList<Template>).add(template)

/**
 * Returns `true` if the text contains `@` directly followed by `[`, `(`, `{` or `<`.
 */
internal fun hasTemplateTag(text: String): Boolean {
    var nextIndex = 0

    while (nextIndex < text.length) {
        val index = nextIndex
        nextIndex++

        if (text[index] == AT) {
            // An @ as the last character has nothing after it, so the scan stops: "a@" gives false
            // while "a@{" gives true.
            if (nextIndex == text.length) break else nextIndex++
            when {
                text[nextIndex - 1] == OPEN_BRACKET -> return true
                text[nextIndex - 1] == OPEN_PAREN -> return true
                text[nextIndex - 1] == OPEN_BRACE -> return true
                text[nextIndex - 1] == LESS_THAN -> return true
                else -> Unit
            }
        }
    }
    return false
}

/**
 * push inserts at the front, unlike addTemplate, which appends.
 */
internal fun Group.pushTemplate(template: Template) = (templates() as LinkedList<Template>).push(template)

/**
 * Returns `true` if the first character of the locale's display name is a right-to-left character.
 */
fun isRtl(locale: Locale?): Boolean {
    if (locale == null) return false
    try {
        // An empty display name makes [0] throw, which the catch turns into false.
        return when (Character.getDirectionality(locale.displayName[0])) {
            Character.DIRECTIONALITY_RIGHT_TO_LEFT -> true
            Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> true
            else -> false
        }
    } catch (exception: Exception) {
        return false
    }
}

private const val COLON = ':'
private const val OPEN_BRACKET = '['
private const val CLOSE_BRACKET = ']'
private const val COMMA = ','
private const val OPEN_BRACE = '{'
private const val CLOSE_BRACE = '}'
private const val LESS_THAN = '<'
private const val GREATER_THAN = '>'
private const val EQUALS_SIGN = '='
private const val HASH = '#'
