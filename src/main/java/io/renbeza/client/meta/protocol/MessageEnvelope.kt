/*
 * Represents a request's identity as an immutable value: a UUID plus the entity, message id, retry
 * count, optional chunk and compatibility channel. Equality and the natural ordering both go by
 * name, which is the id string with ":" and the chunk value added when a chunk is set. The copy
 * methods return this same instance when nothing would change, and otherwise build a new envelope.
 */
package io.renbeza.client.meta.protocol

import io.renbeza.client.meta.util.Labeled
import java.util.UUID
import kotlin.LazyThreadSafetyMode.NONE

class MessageEnvelope(

  val entity: String,
  val messageId: MessageId2? = null,
  val id: UUID,
  val identifier: String,
  val requestCode: Long? = null,
  val retry: Int? = null,
  val chunk: Chunk? = null,
  val created: Long?,
  val compatibility: Channel?

) : Labeled, Comparable<MessageEnvelope> {

  init {
    if (id == null) {
      // Listing the fields is best effort only
      val values = try {
        listOf(identifier, chunk, messageId, entity, retry, created, compatibility)
      } catch (e: Throwable) {
        null
      }
      throw NullPointerException("missing request id: $values")
    }
  }

  val idString: String by lazy(NONE) { id.toString() }
  /**
   * For example, a chunk whose value is 3 gives "<uuid>:3", while no chunk gives the bare UUID
   * string; summary does the same with identifier in place of the id.
   */
  override val name: String by lazy(NONE) { if (chunk != null) idString + ':' + chunk.value else idString }

  val summary: String by lazy(NONE) { if (chunk != null) identifier + ':' + chunk.value else identifier }

  override fun compareTo(other: MessageEnvelope): Int = compareWith(other, true)

  /**
   * With byName the name strings are compared character by character; otherwise UUID.compareTo
   * orders by the id's bits and ignores the chunk.
   */
  fun compareWith(other: MessageEnvelope, byName: Boolean): Int =
    if (byName)
      name.compareTo(other.name)
    else
      id.compareTo(other.id)

  /**
   * A null retry counts as 0, so retry null with count 2 gives 2, and retry 1 with count 2 gives
   * 3; a count of zero or less returns this.
   */
  fun addRetries(count: Int): MessageEnvelope =
    when {
      count <= 0 -> this
      else -> MessageEnvelope(entity, messageId, id, identifier, requestCode, (retry ?: 0) + count, chunk, created, compatibility)
    }

  /**
   * A changed chunk starts its retry count over at null; an equal chunk keeps this.
   */
  fun withChunk(chunk: Chunk?) =
    if (chunk == this.chunk) this
    else MessageEnvelope(entity, messageId, id, identifier, requestCode, null, chunk, created, compatibility)

  /**
   * A null never clears the channel, and the identity check means an equal but distinct channel
   * still builds a copy.
   */
  fun withCompatibility(compatibility: Channel?) =
    if (compatibility == null || compatibility === this.compatibility) this
    else MessageEnvelope(entity, messageId, id, identifier, requestCode, retry, chunk, created, compatibility)

  /**
   * Entity and messageId must also match before the name or id is compared.
   */
  fun sameAs(other: Any?, byName: Boolean): Boolean = other is MessageEnvelope && when {
    this === other -> true
    else -> entity == other.entity && messageId == other.messageId && when {
      byName -> name == other.name
      else -> id == other.id
    }
  }

  override fun equals(other: Any?): Boolean = sameAs(other, true)

  /**
   * Equal envelopes have equal names, and a UUID string is always 36 characters long, so equal
   * names carry equal ids and hashing only the id agrees with equals.
   */
  override fun hashCode(): Int = id.hashCode()

  override fun toString(): String = summary

}

/** The identity of a request, as its messages carry it. */
typealias RequestId = MessageEnvelope
