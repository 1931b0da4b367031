package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action

/**
 * Something that records requests of actions [A] in a [RecordStore], and lets them be selected.
 * A predicate gets each record with its index and the count, and answers 1 to select it.
 */
interface ActionSink<A : Action<*>> {

    /** The store the requests are recorded in. */
    fun recordStore(): RecordStore<A>

    fun client(): Client2 = recordStore().client

    fun capabilities(): Capabilities2? = CapabilitiesHolder.current()

    fun logger(): io.renbeza.client.meta.logging.DelegatingLogger = recordStore().client.log

    fun records(): List<ActionRecord<out A>> = recordStore().snapshot()

    fun requestsList(): List<ActionRecord<out A>> = records()

    fun select(predicate: (ActionRecord<out A>, Int, Int) -> Int): Selection<ActionRecord<out A>> =
        recordStore().filter(records(), predicate)

    fun watchRequests(predicate: (ActionRecord<out A>, Int, Int) -> Int): Selection<ActionRecord<out A>> = select(predicate)

    fun watchRequestStates(predicate: (ManagedRequest, Int, Int) -> Int): Selection<ManagedRequest> =
        recordStore().filterRequests(predicate)

    fun filterRequests(predicate: (ManagedRequest, Int, Int) -> Int): Selection<ManagedRequest> = watchRequestStates(predicate)

    fun findRecord(requestId: String): ActionRecord<out A>? = recordStore().find(requestId)

    fun findRequest(requestId: String): ActionRecord<out A>? = findRecord(requestId)

    /** The items a predicate selected. */
    class Selection<T>(private val items: List<T>) : List<T> by items {
        fun total(): Int = size
        override fun toString(): String = items.toString()
    }
}

