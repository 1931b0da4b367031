package io.renbeza.client.meta.request

import android.os.PersistableBundle
import android.util.Base64
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.bundle.ActionPayloads
import io.renbeza.client.meta.format.Flag
import io.renbeza.client.meta.format.Formats
import io.renbeza.client.meta.format.LocalisedFields
import io.renbeza.client.meta.format.TemplateKey
import io.renbeza.client.meta.format.TextRenderer
import io.renbeza.client.meta.impl.ReceiptImpl
import io.renbeza.client.meta.receipt.CardTypes
import io.renbeza.client.meta.receipt.blockState
import java.util.Locale
import java.util.TimeZone

/**
 * The RECEIPT chunk of a reply ([io.renbeza.client.meta.keys.ResponseData.receipt]): "fields", a
 * bundle of ReceiptFields name to value (a string, number or boolean; an amount as a bundle of
 * "minor" and "currency", a timestamp as one of "time" in epoch ms and "zone", a time zone id),
 * the template key parts "processor", "aid" and "locale" (a language tag) and, optionally,
 * "template": the template bytes in Base64. DCC fields (DCC_*, *_DCC) print the DCC blocks.
 */
internal object ReceiptBundleCodec {

    fun toBundle(values: Map<String, Any>, processor: String?, aid: String?, locale: Locale?, template: ByteArray? = null): PersistableBundle =
        PersistableBundle().apply {
            putPersistableBundle("fields", PersistableBundle().apply {
                for ((field, value) in values) when (value) {
                    is String -> putString(field, value)
                    is Int -> putInt(field, value)
                    is Long -> putLong(field, value)
                    is Number -> putDouble(field, value.toDouble())
                    is Boolean -> putBoolean(field, value)
                    is Formats.Amount -> putAmount(field, Amount(value.value, value.currency))
                    is Amount -> putAmount(field, value)
                    is Formats.Timestamp -> putPersistableBundle(field, PersistableBundle().apply { putLong("time", value.time); putString("zone", value.zone?.id) })
                    else -> putString(field, "$value")
                }
            })
            putString("processor", processor)
            putString("aid", aid)
            putString("locale", locale?.toLanguageTag())
            template?.let { putString("template", Base64.encodeToString(it, Base64.NO_WRAP)) }
        }

    fun receipt(chunk: PersistableBundle, transaction: Transaction, resolver: ReceiptTemplateResolver): Receipt {
        val fields = chunk.getPersistableBundle("fields") ?: PersistableBundle.EMPTY
        val locale = chunk.getString("locale")?.let(Locale::forLanguageTag) ?: Locale.getDefault()
        val key = TemplateKey(chunk.getString("processor"), chunk.getString("aid"), locale)
        val layout = resolver.resolveTemplate(key) { chunk.getString("template")?.let { Base64.decode(it, Base64.NO_WRAP) } }
        val dcc = fields.keySet().any { it.startsWith("DCC_") || it.endsWith("_DCC") }
        val values = LocalisedFields(layout.locale ?: locale, Flag.of(transaction.state), if (dcc) setOf(blockState(CardTypes.DCC)) else null)
        for (field in fields.keySet()) values.put(field, value(fields, field))
        return ReceiptImpl(key, layout, values, TextRenderer().render(layout, values), transaction)
    }

    /** An amount as the arguments carry it. */
    private fun PersistableBundle.putAmount(field: String, amount: Amount) = ActionPayloads.run { putArgument(field, amount) }

    @Suppress("DEPRECATION")
    private fun value(fields: PersistableBundle, field: String): Any? = when (val value = fields.get(field)) {
        !is PersistableBundle -> value
        else -> if (value.containsKey("time")) Formats.Timestamp(value.getLong("time"), value.getString("zone")?.let(TimeZone::getTimeZone))
            else ActionPayloads.amount(value).let { Formats.Amount(it.minor, it.currency) }
    }
}
