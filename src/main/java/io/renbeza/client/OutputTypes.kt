/*
 * Defines six singleton output types that act as format keys: OutputUtil's localised wraps them,
 * and textOutput matches STRING and SHORT_STRING after delegate() unwrapping. None converts
 * anything itself. Each outputFrom returns null for a null output and otherwise throws
 * IllegalStateException, so a conversion has to go through the Output's own toOutput instead.
 */
package io.renbeza.client

import android.os.PersistableBundle
import org.json.JSONObject

@Suppress("unused")
object OutputTypes {

    /**
     * Used by toJson, including the collection form that joins per-item results with commas inside
     * brackets.
     */
    @JvmField val JSON: OutputType<String> = object : OutputType<String> {

        // The exception message is "!" followed by toString, for example "!out:json", naming the
        // type that was asked to format directly.
        override fun outputFrom(output: Output?, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): String? = output?.let { throw IllegalStateException("!$this") }
        override fun toString(): String = "out:json"

    }

    @JvmField val JSON_OBJECT : OutputType<JSONObject> = object : OutputType<JSONObject> {

        override fun outputFrom(output: Output?, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): JSONObject? = output?.let { throw IllegalStateException("!$this") }
        override fun toString(): String = "out:json-object"

    }

    @JvmField val CSV: OutputType<String> = object : OutputType<String> {

        override fun outputFrom(output: Output?, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): String? = output?.let { throw IllegalStateException("!$this") }
        override fun toString(): String = "out:csv"

    }

    @JvmField val BUNDLE: OutputType<PersistableBundle> = object : OutputType<PersistableBundle> {

        override fun outputFrom(output: Output?, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): PersistableBundle? = output?.let { throw IllegalStateException("!$this") }
        override fun toString(): String = "out:bundle"

    }

    @JvmField val STRING: OutputType<String> = object : OutputType<String> {

        override fun outputFrom(output: Output?, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): String? = output?.let { throw IllegalStateException("!$this") }
        override fun toString(): String = "out:string"

    }

    /**
     * textOutput matches this alongside STRING, so plain text is returned for it too;
     * toShortString requests it.
     */
    @JvmField val SHORT_STRING: OutputType<String> = object : OutputType<String> {

        override fun outputFrom(output: Output?, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): String? = output?.let { throw IllegalStateException("!$this") }
        override fun toString(): String = "out:short-string"

    }

}
