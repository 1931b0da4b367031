/*
 * AidRecord holds an AID string upper-cased on construction, with a name and an optional scheme,
 * and answers matching questions by passing its aid and the caller's string to AidMatcher. The
 * companion AidOutput writes the same three fields (aid, name, scheme) onto any OutputBuilder, and
 * toOutput picks the builder or string form from the delegated output type. JSON_OBJECT output
 * calls toOutput again as JSON and parses that string. Equality and hashing use only the
 * normalised aid, so two records with different names but the same aid are equal.
 */
package io.renbeza.client.meta.impl

import android.os.PersistableBundle
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.delegate
import io.renbeza.client.domain.Aid
import io.renbeza.client.meta.dispatch.AidAppendable
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CsvOutput
import io.renbeza.client.meta.dispatch.JsonOutput
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.localise
import io.renbeza.client.meta.dispatch.parseJson
import io.renbeza.client.meta.dispatch.render
import io.renbeza.client.meta.util.ObjectFormatter
import java.util.Locale

internal class AidRecord(aid: String, override val name: String, override val scheme: String?) : Aid, AidAppendable {

    companion object AidOutput {
        fun aidString(aid: AidRecord) = aid.aid

        fun describeAid(aid: AidRecord): String = ObjectFormatter.format(aid, "Aid", aid.aid, aid.name, aid.scheme)

        fun <T> addAidFields(builder: OutputBuilder<T>, aid: AidRecord, alternate: Boolean, index: Int? = null): OutputBuilder<T> =
                builder
                        .add("aid", aid.aid)
                        .add("name", aid.name, false)
                        .add("scheme", aid.scheme, false)

        fun toBundle(aid: AidRecord, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle =
                addAidFields(BundleOutput(type), aid, alternate).build()

        fun toStringOutput(aid: AidRecord, type: OutputType<String>, alternate: Boolean, index: Int?): String =
                addAidFields(CsvOutput(type, index), aid, alternate, index).build()

        fun toJson(aid: AidRecord, type: OutputType<String>, alternate: Boolean): String =
                addAidFields(JsonOutput(type), aid, alternate).build()
    }


    /**
     * Upper-cased with Locale.US so the result does not change with the device locale; equals,
     * hashCode and every AidMatcher call use this value rather than the constructor argument.
     */
    override val aid: String = aid.uppercase(Locale.US)


    override fun extended(aid: String?): AidRecord? = when {
        AidMatcher.extendedBy(this.aid, aid) -> {
            // When AidMatcher accepts the argument and it has a different length, a new record
            // with that aid and the same name and scheme is returned; the new aid is upper-cased
            // by the constructor. At equal length this instance is reused.
            if (aid!!.length != this.aid.length) AidRecord(aid, name, scheme) else this
        }
        else -> null
    }


    override fun contains(aid: String?): Boolean = AidMatcher.matches(this.aid, aid)


    override fun equals(other: Any?): Boolean = when {
        other !is AidRecord -> false
        this === other -> true
        else -> aid == other.aid
    }

    override fun hashCode(): Int = aid.hashCode()


    /**
     * Null is never related; otherwise the match is tried both ways, with this aid first and then
     * with the argument first.
     */
    override fun related(aid: String?): Boolean = aid != null && (AidMatcher.matches(this.aid, aid) || AidMatcher.matches(aid, this.aid))


    override fun toString() = AidOutput.aidString(this)

    override fun <T> appendTo(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> =
            addAidFields(builder, this, alternate, index)

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T? {
        return when (type.delegate()) {
            // Plain STRING gives the full ObjectFormatter description, while alternate gives only
            // the bare aid, the same text as SHORT_STRING and toString.
            OutputTypes.STRING -> if (!alternate) AidOutput.describeAid(this) as T else AidOutput.aidString(this) as T
            OutputTypes.SHORT_STRING -> AidOutput.aidString(this) as T
            OutputTypes.JSON -> AidOutput.toJson(this, type as OutputType<String>, alternate) as T
            // Renders through the JSON branch with the type passed through localise, then parses
            // the resulting string into an object.
            OutputTypes.JSON_OBJECT -> toOutput(OutputTypes.JSON.localise(type), alternate, index, logLevel, tag).parseJson() as T
            OutputTypes.CSV -> AidOutput.toStringOutput(this, type as OutputType<String>, alternate, index) as T
            OutputTypes.BUNDLE -> AidOutput.toBundle(this, type as OutputType<PersistableBundle>, alternate) as T
            else -> type.render(this, alternate, index, logLevel, tag)
        }
    }

}
