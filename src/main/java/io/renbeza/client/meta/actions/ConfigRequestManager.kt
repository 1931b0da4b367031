/*
 * Describes and runs the config actions for the request dispatcher. invocationOf first turns a
 * delegating action into its typed wrapper, looks up its descriptor and packs the action's
 * arguments positionally. Message ids come from each type's place in TYPES. findState subscribes
 * LoginRenbeza to CREDENTIALS and ConfigureRenbeza to STORE, the two events handleMessage answers
 * itself before deferring to the dispatcher. Credentials passed back are sent first and only then
 * wiped with clobber, since wiping zeroes the very arrays being sent.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.ActionDelegate
import io.renbeza.client.RenbezaKey
import io.renbeza.client.config.ConfigureRenbezaOnStore
import io.renbeza.client.domain.LateEncryptedPassword
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.protocol.Envelope
import io.renbeza.client.Privileges
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.config.GetRuntime
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.GetStores
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.UsernamePassword
import io.renbeza.client.meta.dispatch.ActionDescriptor
import io.renbeza.client.meta.dispatch.ActionDescriptor.ActionParameter
import io.renbeza.client.meta.dispatch.ActionInvocation
import io.renbeza.client.meta.dispatch.Await
import io.renbeza.client.meta.dispatch.ManagedRequest
import io.renbeza.client.meta.dispatch.PrivilegeDefaults
import io.renbeza.client.meta.dispatch.RecordStore
import io.renbeza.client.meta.dispatch.RequestDispatcher
import io.renbeza.client.meta.protocol.MessageId2

/**
 * The manager of the config actions: describes each of them for the Renbeza app, wraps the
 * actions given by delegates, and wipes credentials once sent.
 */
class ConfigRequestManager(requests: RecordStore<ConfigAction<*>>) : RequestDispatcher<ConfigAction<*>>(requests), ConfigManager {

    /**
     * The priority is the module number VARIANT, 20, the same value the config message ids carry.
     */
    override val priority: Int get() = VARIANT

    /** Overwrites the secrets of [credentials] with zeroes, once they have been sent. */
    override fun clobber(credentials: RenbezaCredentials): RenbezaCredentials {
        // Zeroes the arrays in place and returns the same instance, so every holder of these
        // arrays sees blanks; sending must be finished before this runs.
        credentials.unlockToken?.fill('\u0000')
        // Only UsernamePassword has a username and password here; other credentials lose just
        // their unlock token.
        if (credentials is UsernamePassword) {
            credentials.username.fill('\u0000')
            credentials.password.password.fill(0)
        }
        return credentials
    }

    /**
     * The first TYPES entry the action is an instance of wins, so a type listed earlier shadows
     * any of its subtypes listed later; null when none match.
     */
    override fun actionClass(action: ConfigAction<*>): Class<out ConfigAction<*>>? =
        TYPES.firstOrNull { it.isInstance(action) }

    /**
     * Reverse of idOf: scans TYPES for the class whose computed id equals messageId, e.g.
     * MessageId2(160, 20) gives GetStore; a null or foreign id gives null.
     */
    override fun resolveMessageClass(messageId: MessageId2?): Class<out ConfigAction<*>>? =
        TYPES.firstOrNull { idOf(it) == messageId }

    /**
     * Handles the events of the Renbeza app that ask the caller: credentials go to onCredentials
     * and the stores to onStore; their answer goes back to the app through [callback].
     */
    @Suppress("UNCHECKED_CAST")
    override fun handleMessage(
        request: ManagedRequest,
        message: Envelope,
        data: Any?,
        callback: (ManagedRequest, Envelope, Any?, Any?, Any?, Any?, Boolean) -> Unit
    ): Boolean? {
        // Only the two events declared in findState are answered here; any other mix of message,
        // action and data falls through to the dispatcher.
        val action = request.action
        val handled = when {
            message.id == CREDENTIALS && action is LoginRenbeza && data is Pair<*, *> -> {
                // Unchecked cast: only the Pair shape is checked, so a wrong element type surfaces
                // only when state or key is used.
                val (state, key) = data as Pair<LoginRenbeza.State, RenbezaKey>
                // Runs when the caller answers: the password is encrypted late if needed, the
                // answer is sent, and only then are both the answer and the caller's credentials
                // wiped. A failure always disposes the request; the lambda yields 1 on success and
                // 0 on failure.
                val response = CredentialsCallback(request) { _, _, _, credentials, failure, dispose ->
                    val answer = credentials?.let { encrypted(it, key) }
                    callback(request, message, true, answer, null, failure, dispose || failure != null)
                    answer?.let(::clobber)
                    credentials?.let(::clobber)
                    if (failure == null) 1 else 0
                }
                // The response takes the message's request id, when present, before the caller can
                // answer through it.
                message.requestId?.let(response::acceptResponse)
                // The dispatch result decides handled; onCredentials gets the state and key
                // unpacked from data.
                dispatchMessage(request, message.id, data, 210) { _, _: Any -> action.onCredentials(request, state, key, response) }
            }
            // The store list is the data of a STORE event for a ConfigureRenbezaOnStore action;
            // its element type is cast unchecked below.
            message.id == STORE && action is ConfigureRenbezaOnStore && data is List<*> -> {
                // Same flow as the credentials answer, but the chosen store is passed on as is and
                // nothing is wiped.
                val response = ConfigureStoreAction(request, null) { _, _, _, store, _, failure, dispose ->
                    callback(request, message, true, store, null, failure, dispose || failure != null)
                    if (failure == null) 1 else 0
                }
                message.requestId?.let(response::acceptResponse)
                dispatchMessage(request, message.id, data as List<Store>, 220) { _, stores -> action.onStore(request, stores, response) }
            }
            else -> false
        }
        // A handled event is acknowledged at once with an empty, non-disposing callback; the
        // caller's later answer goes through the response objects above.
        if (handled) {
            callback(request, message, true, null, null, null, false)
            return true
        }
        return super.handleMessage(request, message, data, callback)
    }

    /** [credentials] with the password encrypted by [key] when it was left to be encrypted late. */
    private fun encrypted(credentials: RenbezaCredentials, key: RenbezaKey): RenbezaCredentials {
        // Any other credentials, or a password not left for late encryption, go back unchanged, so
        // the caller's object is the one sent and later wiped.
        val password = (credentials as? UsernamePassword)?.password as? LateEncryptedPassword ?: return credentials
        // Copies the username and unlock token so the answer owns its arrays; clobbering the
        // answer and the caller's credentials then wipes both sets.
        return UsernamePassword(credentials.username.copyOf(), password.encrypt(key), credentials.unlockToken?.copyOf())
    }

    /** Config requests are not tied to another request. */
    override fun handlerKey(request: ManagedRequest): String? = null

    /**
     * Null when a delegate names a type wrap does not know, or when no descriptor exists for the
     * resolved action.
     */
    override fun invocationOf(action: ConfigAction<*>, operation: Int, validation: Int): ActionInvocation<ConfigAction<*>>? {
        val resolved = wrap(action) ?: return null
        val descriptor = descriptorFor(resolved) ?: return null
        // The arguments are positional, in the order the delegating actions read them.
        return when (resolved) {
            is GetRenbezaKey -> ActionInvocation(resolved, descriptor, operation, resolved.type)
            is LoginRenbeza -> ActionInvocation(resolved, descriptor, operation, resolved.force)
            is LoginAtRenbeza -> ActionInvocation(resolved, descriptor, operation, resolved.force)
            is LaunchRenbeza -> ActionInvocation(resolved, descriptor, operation, resolved.action)
            is GetStore -> ActionInvocation(resolved, descriptor, operation, resolved.storeReference)
            is GetStores -> ActionInvocation(resolved, descriptor, operation, resolved.query, resolved.linked)
            is ConfigureRenbeza -> ActionInvocation(resolved, descriptor, operation, resolved.query)
            else -> ActionInvocation(resolved, descriptor, operation)
        }
    }

    /**
     * Each of the eleven types in TYPES has a descriptor here, matched by exact class, so a
     * subclass gets null, as does any type without an id.
     */
    override fun findState(type: Class<out ConfigAction<*>>, internal: Boolean): ActionDescriptor<ConfigAction<*>>? {
        val id = idOf(type) ?: return null
        return when (type) {
            // Plain queries: a 35 s timeout, CONFIG alone, and neither authentication nor
            // configuration needed.
            GetCapabilities::class.java, GetRuntime::class.java ->
                ActionDescriptor(type, internal, id, query = true, timeout = 35000L, privileges = PrivilegeDefaults.single(Privileges.CONFIG), authentication = false, configuration = false)
            // Either LOGIN or CONFIG suffices, so a client holding only LOGIN can fetch the key.
            GetRenbezaKey::class.java ->
                ActionDescriptor(type, internal, id, query = true, first = ActionParameter.first(false, ActionParameter.ENUM), timeout = 35000L,
                    privileges = PrivilegeDefaults.either(Privileges.LOGIN, Privileges.CONFIG), authentication = false, configuration = false)
            // Only descriptors with events set a minTimeout, 20 s under a 120 s timeout; this one
            // subscribes to CREDENTIALS, which handleMessage answers.
            LoginRenbeza::class.java ->
                ActionDescriptor(type, internal, id, query = false, first = ActionParameter.first(false), timeout = 120000L, minTimeout = 20000L,
                    events = arrayOf(CREDENTIALS to ActionParameter.event()), privileges = PrivilegeDefaults.single(Privileges.LOGIN), authentication = null, configuration = false)
            LoginAtRenbeza::class.java ->
                ActionDescriptor(type, internal, id, query = false, first = ActionParameter.first(false), timeout = null,
                    privileges = PrivilegeDefaults.single(Privileges.LOGIN), authentication = null, configuration = false)
            // The only descriptor built with PrivilegeDefaults.both; the others use single or
            // either.
            LaunchRenbeza::class.java ->
                ActionDescriptor(type, internal, id, query = false, first = ActionParameter.first(true, ActionParameter.PATH), timeout = null,
                    privileges = PrivilegeDefaults.both(Privileges.LOGIN, Privileges.CONFIG), configuration = false)
            // The store reference argument carries its own privilege, CONFIG_ADMIN, on top of the
            // action's either list.
            GetStore::class.java ->
                ActionDescriptor(type, internal, id, query = true, first = ActionParameter.first(true, privilege = Privileges.CONFIG_ADMIN), timeout = 35000L,
                    privileges = PrivilegeDefaults.either(Privileges.CONFIG, Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE), configuration = false)
            // The longest query timeout, 60 s, and the only descriptor with a second argument,
            // matching query and linked in invocationOf.
            GetStores::class.java ->
                ActionDescriptor(type, internal, id, query = true, first = ActionParameter.first(true, ActionParameter.TEXT), second = ActionParameter.second(true), timeout = 60000L,
                    privileges = PrivilegeDefaults.either(Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE), configuration = false)
            // Subscribes to STORE, so handleMessage routes offered stores to onStore.
            ConfigureRenbeza::class.java ->
                ActionDescriptor(type, internal, id, query = false, first = ActionParameter.first(true, ActionParameter.TEXT), timeout = 120000L, minTimeout = 20000L,
                    events = arrayOf(STORE to ActionParameter.event()), privileges = PrivilegeDefaults.single(Privileges.CONFIG_ADMIN), configuration = false)
            ConfigureAtRenbeza::class.java ->
                ActionDescriptor(type, internal, id, query = false, timeout = null, privileges = PrivilegeDefaults.single(Privileges.CONFIG_ADMIN_REMOTE), configuration = false)
            // The only descriptor that leaves configuration at its default instead of false.
            ReleaseRenbeza::class.java ->
                ActionDescriptor(type, internal, id, query = false, timeout = 60000L, privileges = PrivilegeDefaults.single(Privileges.CONFIG_ADMIN))
            else -> null
        }
    }

    /** The typed action for [action]: a delegate is wrapped, any other action stays. */
    private fun wrap(action: ConfigAction<*>): ConfigAction<*>? {
        if (action !is ActionDelegate) return action
        // The delegate names its type through this manager's Await; only nine types are wrapped,
        // so ConfigureRenbeza, ConfigureAtRenbeza and unknown types give null.
        return when (action.type(Await.of(this))) {
            GetCapabilities::class.java -> CapabilitiesAction(action)
            GetRuntime::class.java -> RuntimeAction(action)
            GetRenbezaKey::class.java -> RenbezaKeyAction(action)
            LoginRenbeza::class.java -> LoginAction(action)
            LoginAtRenbeza::class.java -> LoginAtAction(action)
            LaunchRenbeza::class.java -> LaunchAction(action)
            GetStore::class.java -> StoreAction(action)
            GetStores::class.java -> StoresAction(action)
            ReleaseRenbeza::class.java -> ReleaseAction(action)
            else -> null
        }
    }

    companion object {

        /** The module of the config messages. */
        const val VARIANT = 20

        /** The credentials the Renbeza app asks for, answered through onCredentials. */
        @JvmField
        val CREDENTIALS = MessageId2(2100, VARIANT)

        /** The stores the Renbeza app offers, answered through onStore. */
        @JvmField
        val STORE = MessageId2(2200, VARIANT)

        /**
         * Order fixes the message ids: idOf derives them from the index, so GetCapabilities is 100
         * and ReleaseRenbeza, at index 10, is 200; inserting a type renumbers every one after it.
         */
        private val TYPES = listOf(
            GetCapabilities::class.java, GetRuntime::class.java, GetRenbezaKey::class.java, LoginRenbeza::class.java,
            LoginAtRenbeza::class.java, LaunchRenbeza::class.java, GetStore::class.java, GetStores::class.java,
            ConfigureRenbeza::class.java, ConfigureAtRenbeza::class.java, ReleaseRenbeza::class.java,
        )

        /** The message id of a config action type, by its place in [TYPES]: 100, 110, 120 ... */
        private fun idOf(type: Class<*>): MessageId2? = TYPES.indexOf(type).takeIf { it >= 0 }?.let { MessageId2(100 + 10 * it, VARIANT) }
    }
}
