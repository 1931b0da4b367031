package io.renbeza.client.meta.bundle

import android.os.PersistableBundle
import android.os.RemoteException
import io.renbeza.client.Tier
import io.renbeza.client.meta.platform.BundleWriter
import io.renbeza.client.meta.util.CauseSupport
import java.util.Locale

/**
 * This map as a bundle: each value under the text of its key (a locale as its language tag), a map
 * value as a bundle of its own; a value a bundle cannot hold is left out.
 */
fun Map<*, *>.toBundle(): PersistableBundle = PersistableBundle().also { bundle ->
    for ((key, value) in this) {
        val name = if (key is Locale) key.toLanguageTag() else key.toString()
        BundleWriter.write(null, "", name, if (value is Map<*, *>) value.toBundle() else value, bundle)
    }
}

/** Where [error] comes from: the Renbeza app when a RemoteException is among its causes, else here. */
fun tierOf(error: Throwable): Tier =
    if (CauseSupport.containsCause(error, RemoteException::class.java)) Tier.REMOTE else Tier.LOCAL

/** The key a list travels under in a chunk, apart from the request identity beside it ("3"). */
const val ITEMS = "items"

/** [items] as a chunk: under [ITEMS], each under its index "0", "1", ... */
fun itemsBundle(items: List<PersistableBundle>): PersistableBundle = PersistableBundle().apply {
    putPersistableBundle(ITEMS, PersistableBundle().apply { items.forEachIndexed { i, it -> putPersistableBundle("$i", it) } })
}

/** The items of a chunk as [itemsBundle] wrote them; none when it holds no list. */
fun items(chunk: PersistableBundle): List<PersistableBundle> = chunk.getPersistableBundle(ITEMS)?.let { list ->
    generateSequence(0) { it + 1 }.map { list.getPersistableBundle("$it") }.takeWhile { it != null }.map { it!! }.toList()
} ?: emptyList()
