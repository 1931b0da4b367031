package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.Processed
import io.renbeza.client.Request
import io.renbeza.client.RequestState
import io.renbeza.client.meta.util.Synchronizer

/**
 * Records the requests of one manager: the requests still pending by id, and the latest record
 * of each request, of which the oldest are evicted beyond [Index.limit].
 */
class RecordStore<A : Action<*>>(
    @JvmField val client: Client2,
    @JvmField val name: String,
    /** The type of the actions recorded here, or null for any action. */
    @JvmField val validActionClass: Class<out A>? = null,
) {

    /** The type every action recorded here is of. */
    @Suppress("UNCHECKED_CAST")
    fun actionClass(): Class<out A> = validActionClass ?: Action::class.java as Class<out A>


    /** Guards the index and the queue of this store. */
    @JvmField
    val monitor: Synchronizer = Synchronizer(name)

    @JvmField
    val index = Index()

    /** The number of requests processing now. */
    class Counter(@Volatile var count: Int = 0)

    private val counter = Counter()

    /** The requests pending by id, and the latest records in their order. */
    inner class Index {
        /** How many records are kept. */
        val limit: Int = 64
        val byId: MutableMap<String, ManagedRequest> = LinkedHashMap()
        val order: LinkedHashMap<String, ActionRecord<out A>> = LinkedHashMap()
        fun pending(): MutableMap<String, ManagedRequest> = byId
        fun records(): MutableMap<String, ActionRecord<out A>> = order
    }

    fun index(): Index = index

    fun client(): Client2 = client

    fun processingCounter(): Counter = counter

    val processing: Boolean get() = counter.count > 0

    /** The latest records, oldest first. */
    fun snapshot(): List<ActionRecord<out A>> = synchronized(index) { ArrayList(index.order.values) }

    fun entries(): List<ActionRecord<out A>> = snapshot()

    fun requestsList(): List<ActionRecord<out A>> = snapshot()

    /** The records of [records] that [predicate] selects. */
    fun filter(records: List<ActionRecord<out A>>, predicate: (ActionRecord<out A>, Int, Int) -> Int): ActionSink.Selection<ActionRecord<out A>> =
        ActionSink.Selection(records.filterIndexed { i, record -> predicate(record, i, records.size) == 1 })

    fun select(predicate: (ActionRecord<out A>, Int, Int) -> Int): ActionSink.Selection<ActionRecord<out A>> = filter(snapshot(), predicate)

    /** The pending requests that [predicate] selects. */
    fun filterRequests(predicate: (ManagedRequest, Int, Int) -> Int): ActionSink.Selection<ManagedRequest> {
        val pending = synchronized(index) { ArrayList(index.byId.values) }
        return ActionSink.Selection(pending.filterIndexed { i, request -> predicate(request, i, pending.size) == 1 })
    }

    fun watch(records: List<ActionRecord<out A>>, predicate: (ActionRecord<out A>, Int, Int) -> Int) = filter(records, predicate)

    fun watchRequestStates(predicate: (ManagedRequest, Int, Int) -> Int) = filterRequests(predicate)

    fun find(requestId: String): ActionRecord<out A>? = synchronized(index) { index.order[requestId] }

    fun findRecord(requestId: String): ActionRecord<out A>? = find(requestId)

    fun findRequest(requestId: String): ActionRecord<out A>? = find(requestId)

    /** Starts recording [request] as pending. */
    fun add(request: ManagedRequest) {
        synchronized(index) { index.byId[request.id] = request }
    }

    /** The requests still pending, and those with a record that are not final. */
    fun requested(): List<Request> = synchronized(index) {
        (index.byId.values + index.order.values.filter { !it.state.final }.map { it.request }).distinct()
    }

    fun requested(requestId: String): Request? = synchronized(index) { index.byId[requestId] ?: index.order[requestId]?.request }

    /** The finished requests, as [Processed]. */
    fun processed(): List<Processed> = snapshot().filter { it.state.final }.map { ProcessedRequest(it) }

    fun processed(requestId: String?): Processed? = find(requestId ?: return null)?.takeIf { it.state.final }?.let { ProcessedRequest(it) }

    /** Whether any request is processing or waits for its result. */
    fun isBusy(): Boolean = synchronized(index) { index.byId.isNotEmpty() || index.order.values.any { it.state == RequestState.PROCESSING } }

    /** Drops every record and pending request. */
    fun release() {
        synchronized(index) {
            index.byId.clear()
            index.order.clear()
        }
        counter.count = 0
    }

    override fun toString(): String = "$name[${index.byId.size} pending; ${index.order.size} records]"

    companion object {

        /** The names of the stats each request keeps. */
        @JvmStatic
        fun names(): List<String> = listOf("wait", "exec", "resp")

        /** The stats [name] of the request [requestId] of [manager], whose slow limit comes from the client's stats options. */
        @JvmStatic
        fun create(manager: RequestDispatcher<*>, name: String, requestId: Any): RequestStats {
            val options = manager.client.clientOptions.statsOptions
            val limit = when (name) {
                "wait" -> options?.waitLimit
                "exec" -> options?.execLimit
                else -> options?.respLimit
            }
            return RequestStats(requestId.toString(), name, limit ?: Long.MAX_VALUE)
        }
    }
}
