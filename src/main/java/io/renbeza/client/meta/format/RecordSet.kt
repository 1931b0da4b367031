/*
 * Iterates Trait records and exposes their list and a Group index.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.Group
import io.renbeza.client.meta.receipt.Trait

public interface RecordSet : Iterable<Trait> {

    val records: List<Trait>

    val index: Group

}
