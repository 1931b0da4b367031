/*
 * Tracks replies still owed by each remote binder: every sequence maps to a Deferred holding the
 * reply receiver, an optional timeout task from the dispatcher and an optional tag. store and
 * scheduleTimeout add entries. takeMessage, isPending and complete take them out through
 * removePending, which cancels the timeout. cancelAll, cancelByTag and failAll drop them in bulk,
 * and only failAll notifies receivers. Binders are held weakly, so an entry map goes away once
 * nothing else refers to its binder.
 */
package io.renbeza.client.meta.protocol

import android.annotation.SuppressLint
import android.os.IBinder
import android.os.Messenger
import io.renbeza.client.meta.util.Deferred
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

class MessengerRegistry(
  private val dispatcher: Dispatcher
) {

  private val pending = WeakHashMap<IBinder, ConcurrentHashMap<Sequence, Deferred<Triple<Reception, Runnable?, String?>>>>()

  /**
   * Returns how many entries were dropped; their receivers are not called.
   */
  fun cancelAll(messenger: Messenger?): Int {
    val all = pending.remove(messenger?.binder) ?: return 0
    for (deferred in all.values)
      deferred.value?.second?.also(dispatcher::cancel)
    return all.size
  }

  /**
   * A null or blank tag matches nothing and returns 0.
   */
  fun cancelByTag(messenger: Messenger?, tag: String?): Int {
    var count = 0
    tag?.takeUnless(String::isBlank)?.apply {
      val binder = messenger?.binder
      pending[binder]?.apply {
        with(values.iterator()) {
          // Entries whose Deferred holds no value are left in place.
          while (hasNext()) when (val deferred = next().value) {
            null -> Unit
            else -> {
              val (_, runnable, callTag) = deferred
              if (callTag == tag) {
                runnable?.also(dispatcher::cancel)
                remove()
                count += 1
              }
            }
          }
        }
        // Removing an emptied map keeps isEmpty accurate.
        if (isEmpty()) {
          pending.remove(binder)
        }
      }
    }
    return count
  }

  fun failAll(reason: CloseReason): Int {
    // The count covers every entry, even those that are no longer pending or hold no value and so
    // get no callback.
    var count = 0
    pending.keys.forEach { key ->
      pending[key]?.also { all ->
        count += all.size
        all.values.forEach { deferred ->
          val active = deferred.isPending
          val current = deferred.value
          if (active && current != null) {
            val (reception, runnable) = current
            runnable?.also(dispatcher::cancel)
            reception(dispatcher, null, reason)
          }
        }
      }
    }
    pending.clear()
    return count
  }

  /**
   * Yields an empty Deferred when the remote has no entry for the sequence.
   */
  fun takeMessage(message: Envelope): Deferred<Reception> = removePending(message.remote, message.sequence).let { deferred ->
    Deferred.wrap(deferred.value?.first, deferred)
  }

  fun scheduleTimeout(messenger: Messenger?, envelope: Envelope, timeout: Long, receiver: Reception) {
    val sequence = envelope.sequence
    val tag = envelope.tag
    // When the timer fires it takes the entry out itself, and it reports TimeoutError only if the
    // entry was still pending, so a reply that arrives first wins.
    val runnable = dispatcher.schedule(timeout, "?${envelope.id}:${envelope.sequence}") {
      if (removePending(messenger, sequence).isPending) {
        receiver(dispatcher, null, TimeoutError(envelope, timeout))
      }
    }
    store(messenger, sequence, receiver, tag, runnable)
  }

  @SuppressLint("NewApi")
  fun store(messenger: Messenger?, sequence: Sequence, receiver: Reception, tag: String?, runnable: Runnable?) {
    if (messenger != null) {
      val binder = messenger.binder
      val all = pending.getOrPut(binder, ::ConcurrentHashMap)
      // With a timer given, any existing entry for the sequence is replaced outright.
      if (runnable == null)
        // An existing entry keeps its earlier tag when none is given
        all.merge(sequence, Deferred.pending(Triple(receiver, null, tag))) { old, new ->
          val name = tag ?: old.value?.third
          Deferred.wrap(Triple(receiver, null, name), new)
        }
      else
        all[sequence] = Deferred.pending(Triple(receiver, runnable, tag))
    }
  }

  val isEmpty
    get() = pending.isEmpty()

  fun isPending(messenger: Messenger?, sequence: Sequence): Boolean = removePending(messenger, sequence).isPending

  /**
   * Swaps the entry for one with the same receiver and tag but no timer, and returns true only if
   * an entry existed.
   */
  fun complete(messenger: Messenger?, sequence: Sequence): Boolean = removePending(messenger, sequence)
    .value
    ?.also { store(messenger, sequence.withFlag(false), it.first, it.third, null) }
    ?.let { true } ?: false

  // Takes the entry out and cancels its timeout; a dead binder drops all of its entries
  private fun removePending(messenger: Messenger?, sequence: Sequence): Deferred<Triple<Reception, Runnable?, String?>> {
    if (messenger != null) {
      val binder = messenger.binder
      // A dead binder drops all of its entries, and the resolved result makes the caller see
      // nothing pending.
      if (!binder.isBinderAlive) {
        cancelAll(messenger)
      } else {
        pending[binder]?.also { all ->
          val deferred = all.remove(sequence.withFlag(false))
          if (all.isEmpty()) {
            pending.remove(binder)
          }
          deferred?.value?.also { (reception, runnable, identity) ->
            runnable?.also(dispatcher::cancel)
            // The runnable is nulled because it has just been cancelled.
            return Deferred.wrap(Triple(reception, null, identity), deferred)
          }
        }
      }
    }
    return Deferred.resolved()
  }

  override fun toString(): String = pending.toString()

}
