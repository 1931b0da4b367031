package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.Privilege
import io.renbeza.client.meta.protocol.MessageId2
import io.renbeza.client.meta.protocol.Protocol

/**
 * Describes one kind of action for the Renbeza app: its message [id], its positional parameters
 * (up to seven), the events it listens for, its timeouts and the [privileges] it needs.
 */
class ActionDescriptor<A : Action<*>>(
    val type: Class<out A>,
    val internal: Boolean,
    val id: MessageId2,
    /** Whether the action only reads. */
    val query: Boolean,
    /** Whether its completion may carry no result: a query's, or a pending transaction's when none is. */
    val emptyResult: Boolean = query,
    first: ActionParameter? = null,
    second: ActionParameter? = null,
    third: ActionParameter? = null,
    fourth: ActionParameter? = null,
    fifth: ActionParameter? = null,
    sixth: ActionParameter? = null,
    seventh: ActionParameter? = null,
    val fetch: BooleanParameters? = null,
    /** How long the request may take, in ms, or null without limit. */
    val timeout: Long? = null,
    /** How long the request is waited for at least, in ms. */
    val minTimeout: Long? = null,
    events: Array<out Pair<MessageId2, Any>> = emptyArray(),
    val privileges: CapabilityExpression? = null,
    /** Sets the defaults of the request options. */
    val prepare: ((RequestOptionsImpl) -> Unit)? = null,
    /** Turns the result received into the one delivered. */
    val finish: ((Any?) -> Any?)? = null,
    /** Runs once a request of the action first leaves CREATED. */
    val updateHook: ((ManagedRequest) -> Unit)? = null,

    /** Whether the client has to be authenticated; null for the login itself. */
    private val authentication: Boolean? = true,
    /** Whether the client has to be configured; null when the remote version decides. */
    private val configuration: Boolean? = true,
) {

    private val parameters: List<ActionParameter?> = listOf(first, second, third, fourth, fifth, sixth, seventh)

    private val pending: Map<MessageId2, Any?> = events.toMap(LinkedHashMap())

    /** How the message id is chosen for a protocol, when not fixed. */
    fun interface MessageResolver {
        fun resolve(info: ActionInvocation<*>, protocol: Protocol): MessageId2?
    }

    var messageResolver: MessageResolver? = null

    /** Narrows the privileges an invocation needs. */
    var privilegeFilter: ((ActionInvocation<*>, CapabilityExpression) -> CapabilityExpression?)? = null

    /** The type whose Require annotations list the privileges. */
    val privilegeTypes: Class<out Action<*>> get() = type

    /** Whether the action needs no privileges. */
    val quiet: Boolean get() = privileges == null

    /** Whether the action is handled without the Renbeza app. */
    val isLocal: Boolean get() = false

    /** Whether the result may come in chunks: a parameter takes the id of the chunk to continue from. */
    val chunkable: Boolean get() = parameters.any { it?.isChunkable == true }

    /** Whether the action may go on in the background. */

    val background: Boolean get() = MustRemainInBackground::class.java.isAssignableFrom(type)

    val action: Class<out A> get() = type

    /** How long obtaining the request may take, in ms. */
    val obtainTimeout: Long? get() = minTimeout

    val optionsPrimer: ((RequestOptionsImpl) -> Unit)? get() = prepare

    /** Whether a parameter is deprecated by default, by its position. */
    val deprecationDefaults: Map<Int, Boolean?> get() = parameters.filterNotNull().associate { it.ordinal to it.defaultDeprecated }

    fun key(): Class<out A> = type

    fun isManaged(): Boolean = internal

    fun defaultMessageId(): MessageId2 = id

    /** The events still awaited by a new invocation, with what each expects. */
    fun defaultPending(): Map<MessageId2, Any?> = pending

    /** The number of positional arguments. */
    fun arity(): Int = parameters.indexOfLast { it != null } + 1

    fun parameters(): List<ActionParameter?> = parameters.subList(0, arity())

    /** The first parameter of [kind]. */
    fun parameter(kind: Int): ActionParameter? = parameters.firstOrNull { it?.kind() == kind }

    fun requiresAuthentication(): Boolean? = authentication

    fun requiresConfiguration(): Boolean? = configuration

    /** Whether a parameter refers to another request by its id. */
    fun requiresReference(): Boolean = parameter(ActionParameter.REFERENCE) != null

    override fun toString(): String = "${type.simpleName}@$id"

    /**
     * A positional parameter: its 1-based [index], whether it may be null, its [kind] of value
     * (see the constants) and limits, and the SDK version of the Renbeza app it needs.
     */
    class ActionParameter(
        val index: Int,
        private val nullable: Boolean,
        private val kind: Int = 0,
        val maxLength: Int? = null,
        since: SdkVersion? = null,
        val behaviour: Any? = null,
        privilege: Privilege? = null,
        val defaultDeprecated: Boolean = false,
        val isChunkable: Boolean = false,
    ) {
        val ordinal: Int get() = index

        /** Fails values sent to a Renbeza app older than the version this parameter needs. */
        val sdkVersionCheck: ValueCheck<SdkVersion>? = since?.let { lessThan(it) }?.let { below -> ValueCheck { _, version -> below.test(null, version) } }

        val protocolCheck: ValueCheck<Int>? = null

        private val privileges: CapabilityExpression? = privilege?.let { PrivilegeDefaults.single(it) }

        fun kind(): Int = kind

        fun allowsNull(): Boolean = nullable

        fun position(): Int = index

        /** The privileges a non-null value needs. */
        fun privileges(): CapabilityExpression? = privileges

        override fun toString(): String = "#$index${if (nullable) "?" else ""}"

        companion object {
            /** A char sequence. */
            const val TEXT = 1
            /** A letters-and-digits string. */
            const val ALPHANUMERIC = 2
            /** A path-like string. */
            const val PATH = 3
            /** An enum constant. */
            const val ENUM = 4
            /** The UUID of another request. */
            const val REFERENCE = 5

            @JvmStatic
            fun of(index: Int, nullable: Boolean, kind: Int = 0, maxLength: Int? = null, since: SdkVersion? = null, behaviour: Any? = null, privilege: Privilege? = null) =
                ActionParameter(index, nullable, kind, maxLength, since, behaviour, privilege)

            fun first(nullable: Boolean, kind: Int = 0, maxLength: Int? = null, since: SdkVersion? = null, behaviour: Any? = null, privilege: Privilege? = null) = of(1, nullable, kind, maxLength, since, behaviour, privilege)
            fun second(nullable: Boolean, kind: Int = 0, maxLength: Int? = null, since: SdkVersion? = null, behaviour: Any? = null, privilege: Privilege? = null) = of(2, nullable, kind, maxLength, since, behaviour, privilege)
            fun third(nullable: Boolean, kind: Int = 0, maxLength: Int? = null, since: SdkVersion? = null, behaviour: Any? = null, privilege: Privilege? = null) = of(3, nullable, kind, maxLength, since, behaviour, privilege)
            fun fourth(nullable: Boolean, kind: Int = 0, maxLength: Int? = null, since: SdkVersion? = null, behaviour: Any? = null, privilege: Privilege? = null) = of(4, nullable, kind, maxLength, since, behaviour, privilege)
            fun fifth(nullable: Boolean, kind: Int = 0, maxLength: Int? = null, since: SdkVersion? = null, behaviour: Any? = null, privilege: Privilege? = null) = of(5, nullable, kind, maxLength, since, behaviour, privilege)
            fun sixth(nullable: Boolean, kind: Int = 0, maxLength: Int? = null, since: SdkVersion? = null, behaviour: Any? = null, privilege: Privilege? = null) = of(6, nullable, kind, maxLength, since, behaviour, privilege)
            fun seventh(nullable: Boolean, kind: Int = 0, maxLength: Int? = null, since: SdkVersion? = null, behaviour: Any? = null, privilege: Privilege? = null) = of(7, nullable, kind, maxLength, since, behaviour, privilege)

            /** The value an event of the Renbeza app answers with, through a response callback. */
            fun event() = ActionParameter(0, true)
        }
    }

    /** Which of the results are fetched from the Renbeza app, by position. */
    class BooleanParameters private constructor(private val values: BooleanArray) {
        operator fun get(index: Int): Boolean = values.getOrElse(index) { false }
        override fun toString(): String = values.contentToString()

        companion object {
            @JvmStatic
            fun of(vararg values: Boolean) = BooleanParameters(values)
        }
    }

    /** What handling a message of the action gave, with the [payload] to deliver. */
    class Result(val payload: Any?) {
        fun payload(): Any? = payload
    }
}

/** A check of a value; [test] answers true when the value fails it. */
fun interface ValueCheck<T> {
    fun test(arg: Any?, value: T): Boolean
    fun check(arg: Any?, value: T): Boolean = test(arg, value)
}
