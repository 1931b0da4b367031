/*
 * Drives the Renbeza configuration manager through release, configure, login, unlock and launch
 * flows. Each sample builds an anonymous handler that reports outcomes through the client's log.
 * Every sample passes its handler and a request code to client.configManager.requestFor, together
 * with a lambda. That lambda receives the new Request, logs it, may set options such as app
 * locale, compatibility or POS data, and then calls process, so any option must be set before that
 * call. The handler's callbacks then report progress, store choice, credentials, failure and
 * success, and each sample returns requestFor's Boolean unchanged.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Capabilities
import io.renbeza.client.Chunkable
import io.renbeza.client.Client
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.ConfigureRenbezaOnStoreCallback
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.config.StoreReference
import io.renbeza.client.config.acquirerStoreIdReferenceOf
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.UsernamePassword
import io.renbeza.client.domain.plus
import io.renbeza.client.domain.usernamePasswordOf
import io.renbeza.client.processChunks
import io.renbeza.client.sinceLastUpdate
import io.renbeza.client.supportedAction
import java.util.Locale

/**
 * Holds the samples as JvmStatic functions so Java callers can use them without an instance. The
 * object has no fields, so nothing is shared between calls; each sample keeps its state in its own
 * locals and its own handler object.
 */
object ProcessConfigSamples {

    /**
     * Asks the config manager to release the current Renbeza configuration and logs how it went.
     * requestCode may be null, in which case the request logger prints 'no code' in its place.
     */
    @JvmStatic
    fun releaseRenbezaSample(
        client: Client,
        requestCode: Long? = null
    ): Boolean {
        // Captured once so that every callback of the handler logs through the same logger.
        val log = client.log

        // remembers the configuration before the release, to log it on success
        val release = object : ReleaseRenbeza, RequestHandlerOnRequest {

            // Set together with the onProcessing override below, which logs each update string
            // with its timing.
            override val processingUpdates = true

            // Both fields start as null and are filled only by onRequest. If the request's
            // capabilities carry no terminal, they stay null, and onSuccess then logs null for the
            // earlier values.
            var configId: String? = null
            var store: Store? = null
            // Reads the terminal from the request's capabilities through a safe call. A missing
            // terminal therefore leaves both fields null rather than throwing.
            override fun onRequest(request: Request) {
                val capabilities = request.capabilities
                val terminal = capabilities.terminal
                configId = terminal?.configId
                store = terminal?.store
            }

            // Picks a message by failure code. A null request is the case the messages describe as
            // having no request id, and asFailureException still receives that null. With a
            // request, codes 200, 2950 and 2800 each get their own message, and any other code is
            // logged together with the request itself.
            override fun onFailure(
                manager: Manager<*>,
                request: Request?,
                failure: Failure
            ) {
                if (request == null) {
                    log(
                        failure.asFailureException(request),
                        "Could not get request id for release Renbeza: %s",
                        failure
                    )
                } else {
                    if (failure.code == 200) {
                        log(
                            failure.asFailureException(request),
                            "Release configuration not supported: %s",
                            failure
                        )
                    } else if (failure.code == 2950) {
                        // In the not-configured case, the readiness is read from the request's
                        // capabilities and interpolated straight into the message, while the
                        // failure still fills the trailing %s.
                        val capabilities = request.capabilities
                        val readiness = capabilities.readiness
                        log(
                            failure.asFailureException(request),
                            "Renbeza app is not configured, nothing to release: $readiness",
                            failure
                        )
                    } else if (failure.code == 2800) {
                        log(failure.asFailureException(request), "Release configuration failure: %s", failure)
                    } else {
                        log(failure.asFailureException(request), "Could not release Renbeza: $request", failure)
                    }
                }
            }

            // Logs the resulting capabilities next to the values saved in onRequest, so the store
            // and terminal before the release can be compared with those after it. result.terminal
            // is the new terminal, while configId is the old terminal's config id.
            override fun onSuccess(
                request: Request,
                result: Capabilities
            ) {
                log("Released Renbeza: %s = (store: %s (was %s), terminal: %s (was %s)) -> readiness: %s", result, result.store, store, result.terminal, configId, result.readiness)
            }

            // Logs each update with the milliseconds since the request's last update and whether
            // the POS app is resumed at that moment. client.clientManager.resumed is read at the
            // time of logging, not at request time.
            override fun onProcessing(
                request: Request,
                update: String
            ) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

        }

        // The lambda receives the created Request and must call process; logReleaseRenbezaRequest
        // does that after logging the id and the request code.
        return client.configManager
            .requestFor(
                release,
                requestCode
            ) { request: Request -> logReleaseRenbezaRequest(log, requestCode, release, request) }
    }

    /**
     * Configures Renbeza for a store, either the store passed in or one picked by name from the
     * offered stores. useQuery set to false makes the handler's query property null. A non-null
     * compatibility overrides the request's compatibility option, and requestCode defaults to 777.
     */
    @JvmStatic
    fun configureRenbezaSample(
        client: Client,
        store: Store? = null,
        query: String? = null,
        useQuery: Boolean = true,
        compatibility: ClientCompatibility? = null,
        requestCode: Long = 777
    ): Boolean {
        val log = client.log

        val configuration = object : ConfigureRenbeza, RequestHandler {

            override val processingUpdates = true

            // Set only when useQuery is true and a query is given. In that case every 'NO_MATCH:'
            // marker is removed, so 'NO_MATCH:Cafe' becomes 'Cafe'. If useQuery is false or the
            // query is null, the property is null.
            override val query: String? = if (useQuery && query != null) query.replace("NO_MATCH:", "") else null

            override fun onFailure(
                manager: Manager<*>,
                request: Request?,
                failure: Failure
            ) {
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for configuration: %s", failure)
                } else {
                    // A null detailed code never matches. Only code 800 with detailed code 111 is
                    // reported as a store not found; 111 is also the code that onStore passes to
                    // abort when it ends up with no store.
                    val detailedCode = failure.detailedCode
                    if (failure.code == 800 && detailedCode != null && detailedCode == 111) {
                        log(failure.asFailureException(request), "Could not find store to configure for '$query", failure)
                    } else if (failure.code == 2500) {
                        log(failure.asFailureException(request), "No more terminals available: %s", failure)
                    } else if (failure.code == 2800) {
                        // The 2800 branch and the catch-all branch both read the request's
                        // terminal after the failure to report whether a configuration is still in
                        // place.
                        val configured = if (request.capabilities.terminal != null) " - still configured" else "not configured"
                        log(failure.asFailureException(request), "Configuration failure: %s - $configured", failure)
                    } else {
                        val configured = if (request.capabilities.terminal != null) " - still configured" else "not configured"
                        log(failure.asFailureException(request), "Could not process configuration: $request$configured", failure)
                    }
                }
            }

            // Logs the chosen store together with the terminal and descriptor read from the
            // request's capabilities at success time.
            override fun onSuccess(
                request: Request,
                result: Store
            ) {
                val capabilities = request.capabilities
                log("Configured Renbeza: %s = %s -> %s", result, capabilities.terminal, capabilities.descriptor)
            }

            override fun onProcessing(
                request: Request,
                update: String
            ) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            // Looks up the processed record by request id, using a null id when there is no
            // request. If a record is found, it logs the wait, exec and resp statistics in the
            // same format; inside each run block, name, count, sum and the other fields resolve
            // against that stats object. super.onFinal is called last, so the interface's own
            // onFinal still runs after this logging.
            override fun onFinal(
                manager: Manager<*>,
                l: Long?,
                request: Request?,
                produced: Any?
            ) {
                val processed = manager.processed(request?.id)
                if (processed != null) {
                    processed.waitStats.run {
                        log("Request %s stats: %s", name, this)
                        log(" - count:   %d", count)
                        log(" - sum:     %d", sum)
                        log(" - min:     %dms", min)
                        log(" - avg:     %.2fms", avg)
                        log(" - max:     %dms", max)
                        log(" - warn:    %d", warn)
                        log(" - limit:   %dms", limit)
                        log(" - threads: %s", threads)
                        log(" - stats:   %s", toList())
                    }
                    processed.execStats.run {
                        log("Request %s stats: %s", name, this)
                        log(" - count:   %d", count)
                        log(" - sum:     %d", sum)
                        log(" - min:     %dms", min)
                        log(" - avg:     %.2fms", avg)
                        log(" - max:     %dms", max)
                        log(" - warn:    %d", warn)
                        log(" - limit:   %dms", limit)
                        log(" - threads: %s", threads)
                        log(" - stats:   %s", toList())
                    }
                    processed.respStats.run {
                        log("Request %s stats: %s", name, this)
                        log(" - count:   %d", count)
                        log(" - sum:     %d", sum)
                        log(" - min:     %dms", min)
                        log(" - avg:     %.2fms", avg)
                        log(" - max:     %dms", max)
                        log(" - warn:    %d", warn)
                        log(" - limit:   %dms", limit)
                        log(" - threads: %s", threads)
                        log(" - stats:   %s", toList())
                    }

                }

                super.onFinal(manager, l, request, produced)
            }

            // Decides which store the configuration uses. A store passed to the sample is answered
            // at once, without looking at the offered list. Otherwise the stores are scanned
            // through the callback cast to Chunkable, so that callback must implement Chunkable or
            // the cast throws.
            override fun onStore(
                request: Request,
                stores: List<Store>,
                response: ConfigureRenbezaOnStoreCallback
            ) {
                if (store != null) {
                    log("Provided store to configure: %s", store)
                    response(request, store)
                } else {
                    // Holds either the matching store or a fallback taken from the last store of a
                    // chunk. It is written inside the lambda and read only after processChunks
                    // returns.
                    var found: Store? = null
                    // returns false to stop at a matching store, true to continue with the next store
                    val done = (response as Chunkable).processChunks(stores) { store, last, chunk, index ->
                        log("Store #%d in %s = %s", index, chunk, store)
                        // A null or blank query matches the first store seen. Otherwise a store
                        // matches when its name contains the query, ignoring case. Example: query
                        // 'bet' over 'Alpha', 'Beta' passes over Alpha and stops at Beta by
                        // returning false.
                        if (query == null || query.isBlank() || store.name.contains(query, ignoreCase = true)) {
                            found = store
                            false
                        } else {
                            // When the last store of a chunk still does not match, the miss is
                            // logged. Unless the query starts with 'NO_MATCH' in any case, that
                            // last store is kept as a fallback and the lambda still returns true.
                            // Example: query 'zzz' over 'Alpha', 'Beta' leaves found as Beta.
                            if (last) {
                                log("Done processing chunk, no match for store name '%s': %s -> %s", query, response, request)
                                if (!query.startsWith("NO_MATCH", ignoreCase = true)) found = store
                            }
                            true
                        }
                    }
                    // When processChunks returns true, the found store, whether a match or a
                    // fallback, is answered. If there is none, the request is aborted with 111 and
                    // a message naming the query. When it returns false, the branch only logs, and
                    // the callback is not answered here.
                    if (done) {
                        log("Done processing final chunk: %s -> %s", response, request)
                        found?.let { found ->
                            request.log("Store to configure: %s -> %s", found, response)
                            response(request, found)
                        } ?: response.abort(request, 111, "cannot find store to configure: '$query'")
                    } else {
                        log("Getting next potential chunk to test for '%s'", query)
                    }
                }
            }

        }

        // logConfigureRenbezaRequest applies the compatibility rule to the request options before
        // it calls process.
        return client.configManager
            .requestFor(
                configuration,
                requestCode
            ) { request: Request -> logConfigureRenbezaRequest(log, requestCode, configuration, compatibility, request) }
    }


    /**
     * Logs in with caller-supplied credentials and clobbers them through the config manager in
     * onFinal. force defaults to true and is read through the handler's getter each time it is
     * asked for.
     */
    @JvmStatic
    fun loginRenbezaSample(
        client: Client,
        credentials: RenbezaCredentials,
        force: Boolean = true,
        requestCode: Long? = null
    ): Boolean {
        val log = client.log

        // The lengths are taken before the request starts, because onFinal clobbers the
        // credentials and then logs these saved lengths beside the values read back. Credentials
        // that are not UsernamePassword give null for both lengths.
        val usernameLength = (credentials as? UsernamePassword)?.username?.size
        val passwordLength = (credentials as? UsernamePassword)?.password?.password?.size

        val login = object : LoginRenbeza, RequestHandler {

            override val processingUpdates = true

            // Returns the captured force parameter on every read, so the handler always reports
            // the value passed to the sample.
            override val force: Boolean
                get() = force

            // Stores nothing; it only logs the app id it receives, which may be null.
            fun saveAppId(renbezaAppId: String?) {
                log("SAVE RENBEZA APP ID: %s", renbezaAppId)
            }

            override fun onFailure(
                manager: Manager<*>,
                request: Request?,
                failure: Failure
            ) {
                // A null request is logged as a missing request id; every other failure is logged
                // with the request, without checking its code.
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for login: %s", failure)
                } else {
                    log(failure.asFailureException(request), "Could not process login: $request", failure)
                }
            }

            override fun onProcessing(
                request: Request,
                update: String
            ) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            // Reads the app id from the request's descriptor and passes it to saveAppId before
            // logging. A result of true is reported as 'login' and false as 'already logged in'.
            override fun onSuccess(
                request: Request,
                result: Boolean
            ) {
                val capabilities = request.capabilities
                val readiness = capabilities.readiness
                val descriptor = capabilities.descriptor
                val appId = descriptor.appId
                saveAppId(appId)
                log("Renbeza %s to app with app id: %s -> (authenticated, readiness) = (%s, %s) -> Renbeza app: %s", if (result) "login" else "already logged in", appId, readiness.authenticated, readiness, descriptor)
            }

            // Answers with the same credentials object whatever state is reported. The locked flag
            // and the state are only logged, and the key is not used.
            override fun onCredentials(
                request: Request,
                state: LoginRenbeza.State,
                key: RenbezaKey,
                response: Action.Callback<RenbezaCredentials>
            ) {
                val locked = request.capabilities.readiness.locked
                val lock = if (locked) "is locked" else "is not locked"
                log("Renbeza %s, credentials state: %s", lock, state)
                response(request, credentials)
            }

            // Clobbers the sample's credentials through the manager, which must be a ConfigManager
            // for the cast to succeed. It then logs the saved lengths and the username and
            // password read back from the same object, and finally defers to super.onFinal.
            override fun onFinal(
                manager: Manager<*>,
                l: Long?,
                request: Request?,
                produced: Any?
            ) {
                (manager as ConfigManager).clobber(credentials) // clobber the credentials now

                log("Original credentials:  (username, password) = (%s chars, %s chars)", usernameLength, passwordLength)

                val clobberedUsername = (credentials as? UsernamePassword)?.username
                val clobberedPassword = (credentials as? UsernamePassword)?.password?.password
                log("Clobbered credentials: (username, password) = (%#s=%<s, %#s=%<s)", clobberedUsername, clobberedPassword)

                super.onFinal(manager, l, request, produced)
            }

        }

        // logLoginRenbezaRequest only logs and processes, and sets no options for this login.
        return client.configManager
            .requestFor(
                login,
                requestCode
            ) { request: Request -> logLoginRenbezaRequest(log, requestCode, login, request) }
    }

    /**
     * Logs in with a username and password that the POS app encrypts itself: onCredentials builds
     * the credentials with the key handed to that callback. This handler overrides neither
     * processingUpdates nor onProcessing.
     */
    @JvmStatic
    fun loginRenbezaPosAppEncryptionSample(
        client: Client,
        username: CharArray,
        password: CharArray,
        force: Boolean = true,
        requestCode: Long? = null
        ): Boolean {
        val log = client.log

        val login = object : LoginRenbeza {

            override val force: Boolean
                get() = force

            // A result of true is logged as a fresh login and false as already logged in, both
            // with the request's descriptor.
            override fun onSuccess(
                request: Request,
                result: Boolean
            ) {
                val capabilities = request.capabilities
                val descriptor = capabilities.descriptor
                if (result) {
                    log("Renbeza login: %s", descriptor)
                } else {
                    log("Renbeza already logged in: %s", descriptor)
                }
            }

            override fun onCredentials(
                request: Request,
                state: LoginRenbeza.State,
                key: RenbezaKey,
                response: Action.Callback<RenbezaCredentials>
            ) {
                val creds = usernamePasswordOf(username, password, key) // encrypt in pos-app
                response(request, creds)
            }

            // A null request is logged as a missing request id, and any other failure is logged
            // with the request.
            override fun onFailure(
                manager: Manager<*>,
                request: Request?,
                failure: Failure
            ) {
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for login: %s", failure)
                } else {
                    log(failure.asFailureException(request), "Could not process login: $request", failure)
                }
            }

        }

        return client.configManager
            .requestFor(
                login,
                requestCode
            ) { request: Request -> logLoginPosAppEncryptionRequest(log, requestCode, login, request) }
    }

    /**
     * Runs two requests in order. A GetRenbezaKey request for a password key comes first, and its
     * success encrypts the password with that key and only then issues the login. The login
     * handler answers credentials from the key name and encrypted bytes captured here. requestCode
     * defaults to 1234, and the login reuses the key request's code.
     */
    @JvmStatic
    fun loginRenbezaPosServerSideEncryptionSample(
        client: Client,
        username: CharArray,
        password: CharArray,
        force: Boolean = true,
        requestCode: Long? = 1234
    ): Boolean {
        val log = client.log

        // Both are written by getKey.onSuccess before the login request is made and read by
        // login.onCredentials. Because the login is requested only from that onSuccess, both are
        // set by the time credentials are asked for.
        var keyName: String? = null
        var keyEncrypted: ByteArray? = null

        val login = object : LoginRenbeza {

            override val force: Boolean
                get() = force

            override fun onSuccess(
                request: Request,
                result: Boolean
            ) {
                val capabilities = request.capabilities
                val descriptor = capabilities.descriptor
                if (result) {
                    log("Renbeza login: %s", descriptor)
                } else {
                    log("Renbeza already logged in: %s", descriptor)
                }
            }

            override fun onCredentials(
                request: Request,
                state: LoginRenbeza.State,
                key: RenbezaKey,
                response: Action.Callback<RenbezaCredentials>
            ) {
                // Sends the plain username with the already encrypted password and the key's name.
                // The key given to this callback is not used.
                response(request, usernamePasswordOf(username, keyEncrypted!!, keyName!!))
            }

            override fun onFailure(
                manager: Manager<*>,
                request: Request?,
                failure: Failure
            ) {
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for login: %s", failure)
                } else {
                    log(failure.asFailureException(request), "Could not process login: $request", failure)
                }
            }

        }

        // Requests a key of type PASSWORD; its success callback starts the login.
        val getKey = object : GetRenbezaKey {

            override val type = RenbezaKeyTypes.PASSWORD

            // Saves the key's name and the password encrypted with that key, then requests the
            // login under the same request code. The inner lambda's parameter shadows this
            // request, and processRequest only processes the new one.
            override fun onSuccess(request: Request, result: RenbezaKey) {
                keyName = result.name
                keyEncrypted = result.encrypt(password)

                // delegate to the login request
                client.configManager.requestFor(
                    login,
                    request.requestCode
                ) { request: Request -> processRequest(request) }
            }

        }

        // Only the key request is started here, so the returned Boolean is the key request's, not
        // the login's.
        return client.configManager
            .requestFor(
                getKey,
                requestCode
            ) { request: Request -> processRequest(request) }
    }

    /**
     * Builds the credentials from the plain username and password without a key. The key given to
     * onCredentials is ignored here, whereas the POS-app sample passes it to usernamePasswordOf.
     */
    @JvmStatic
    fun loginRenbezaSdkEncryptionSample(
        client: Client,
        username: CharArray,
        password: CharArray,
        force: Boolean = true,
        requestCode: Long? = null
    ): Boolean {
        val log = client.log

        val login = object : LoginRenbeza {

            override val force: Boolean
                get() = force

            // Logs a fresh login or an existing one, both with the descriptor from the request's
            // capabilities.
            override fun onSuccess(
                request: Request,
                result: Boolean
            ) {
                val capabilities = request.capabilities
                val descriptor = capabilities.descriptor
                if (result) {
                    log("Renbeza login: %s", descriptor)
                } else {
                    log("Renbeza already logged in: %s", descriptor)
                }
            }

            override fun onCredentials(
                request: Request,
                state: LoginRenbeza.State,
                key: RenbezaKey,
                response: Action.Callback<RenbezaCredentials>
            ) {
                val creds = usernamePasswordOf(username, password) // encrypt in sdk
                response(request, creds)
            }

            override fun onFailure(
                manager: Manager<*>,
                request: Request?,
                failure: Failure
            ) {
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for login: %s", failure)
                } else {
                    log(failure.asFailureException(request), "Could not process login: $request", failure)
                }
            }

        }

        // logLoginSdkEncryptionRequest adds no options; it only logs the id and processes.
        return client.configManager
            .requestFor(
                login,
                requestCode
            ) { request: Request -> logLoginSdkEncryptionRequest(log, requestCode, login, request) }
    }

    /**
     * Logs in to Renbeza with the given credentials; when Renbeza is locked, the unlock token is added to them.
     */
    @JvmStatic
    fun unlockRenbezaSample(
        client: Client,
        credentials: RenbezaCredentials,
        unlockToken: CharArray,
        requestCode: Long? = null
    ): Boolean {
        // This handler does not override force or processingUpdates, so LoginRenbeza's own values
        // apply.
        val log = client.log

        val loginAndUnlock = object : LoginRenbeza {

            override fun onSuccess(
                request: Request,
                result: Boolean
            ) {
                log("Renbeza login and unlocked: %s", request.capabilities.descriptor)
            }

            override fun onCredentials(
                request: Request,
                state: LoginRenbeza.State,
                key: RenbezaKey,
                response: Action.Callback<RenbezaCredentials>
            ) {
                // The lock state is read at the moment credentials are requested, not when the
                // sample is called, so a lock that appears during the request is still answered
                // with the token.
                val readiness = request.capabilities.readiness
                log("Renbeza %s, credentials state: %s", if (readiness.locked) "is locked" else "is not locked", state)
                response(request, if (readiness.locked) credentials + unlockToken else credentials)
            }

            override fun onFailure(
                manager: Manager<*>,
                request: Request?,
                failure: Failure
            ) {
                // The messages name an unlock, but a failure here is still a failure of the
                // LoginRenbeza request.
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for unlock: %s", failure)
                } else {
                    log(failure.asFailureException(request), "Could not process unlock: $request", failure)
                }
            }

        }

        return client.configManager
            .requestFor(
                loginAndUnlock,
                requestCode
            ) { request: Request -> logUnlockRenbezaRequest(log, requestCode, loginAndUnlock, request) }
    }

    /**
     * Answers the ENTER_CREDENTIALS state with empty credentials and any other state with the given credentials.
     */
    @JvmStatic
    fun wrongLoginRenbezaSample(
        client: Client,
        credentials: RenbezaCredentials,
        requestCode: Long? = null
    ): Boolean {
        val log = client.log

        // Empty username and password built once per sample call without a key, so every
        // ENTER_CREDENTIALS answer in this call uses the same object.
        val wrongCreds = usernamePasswordOf(CharArray(0), CharArray(0))

        val login = object : LoginRenbeza, RequestHandler {

            // Always true, whatever the caller wants; this sample has no force parameter.
            override val force: Boolean
                get() = true

            override val processingUpdates = true

            override fun onProcessing(
                request: Request,
                update: String
            ) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            override fun onSuccess(
                request: Request,
                result: Boolean
            ) {
                val capabilities = request.capabilities
                val descriptor = capabilities.descriptor
                if (result) {
                    // On success it logs the caller's credentials object, not wrongCreds.
                    log("Renbeza login: %s -> %s", credentials, descriptor)
                } else {
                    log("Renbeza already logged in: %s", descriptor)
                }
            }

            override fun onCredentials(
                request: Request,
                state: LoginRenbeza.State,
                key: RenbezaKey,
                response: Action.Callback<RenbezaCredentials>
            ) {
                // The locked flag is only logged and does not affect which credentials are sent.
                log("Renbeza %s, credentials state: %s", if (request.capabilities.readiness.locked) "is locked" else "is not locked", state)
                response(request, if (state === LoginRenbeza.State.ENTER_CREDENTIALS) wrongCreds else credentials)
            }

            override fun onFailure(
                manager: Manager<*>,
                request: Request?,
                failure: Failure
            ) {
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for login: %s", failure)
                } else {
                    log(failure.asFailureException(request), "Could not process login: $request", failure)
                }
            }

        }

        return client.configManager
            .requestFor(
                login,
                requestCode
            ) { request: Request -> logWrongLoginRenbezaRequest(log, requestCode, login, request) }
    }

    /**
     * Launches the Renbeza app, optionally with an action and an app locale.
     */
    @JvmStatic
    fun launchRenbezaSample(
        client: Client,
        locale: Locale? = null,
        action: String? = null
    ): Boolean {
        val log = client.log
        // Captured when the sample is called, before the request exists, so onSuccess can compare
        // the POS app's resumed state before and after the launch.
        val whereBefore = if (client.clientManager.resumed) "resumed" else "in background"

        val launch = object : LaunchRenbeza {

            override fun onSuccess(
                request: Request,
                result: Boolean
            ) {
                val descriptor = request.capabilities.descriptor
                val where = if (client.clientManager.resumed) "resumed" else "in background"
                if (result) {
                    // Read back from the request options, where logLaunchRequest stored the
                    // sample's locale; a null locale is logged as 'unknown'.
                    val appLocale = request.options.appLocale
                    log("Launched Renbeza app with %s locale, pos app %s (was %s): %s", appLocale ?: "unknown", where, whereBefore, descriptor)
                } else {
                    log("Could not launch Renbeza app, pos app %s (was %s): %s", where, whereBefore, descriptor)
                }
            }

            // Passed through unchanged; a null action means the handler supplies none.
            override val action: String? = action

            override fun onFailure(
                manager: Manager<*>,
                request: Request?,
                failure: Failure
            ) {
                if (request == null) {
                    log(failure.asFailureException(request), "Could not get request id for launch: %s", failure)
                } else {
                    log(failure.asFailureException(request), "Could not process launch: $request", failure)
                }
            }

        }

        // The request code is fixed at 1001, because this sample takes no requestCode parameter.
        return client.configManager
            .requestFor(
                launch,
                1001
            ) { request: Request -> logLaunchRequest(log, launch, locale, request) }
    }

    /**
     * Logs in at Renbeza and applies the locale as the app locale before processing. force
     * defaults to false here, while the login samples above that take a force parameter default to
     * true.
     */
    @JvmStatic
    fun loginAtRenbezaSample(
        client: Client,
        force: Boolean = false,
        locale: Locale? = null,
        requestCode: Long? = null
    ): Boolean {
        val log = client.log

        val login = object : LoginAtRenbeza {

            override val force: Boolean
                get() = force

            override val processingUpdates = true

            // Stores nothing; it only logs the app id.
            fun saveAppId(renbezaAppId: String?) {
                log("SAVE RENBEZA APP ID: %s", renbezaAppId)
            }

            override fun onFailure(
                manager: Manager<*>,
                request: Request?,
                failure: Failure
            ) {
                // With no request and code 200, this looks up this action's entry in the client's
                // supported actions to show how far it is supported. Missing capabilities or a
                // missing entry give null in the message.
                if (request == null) {
                    if (failure.code == 200) {
                        val compatibility = client.clientManager.capabilities?.supportedActions?.get(LoginAtRenbeza::class.java)
                        log(failure.asFailureException(request), "LoginAtRenbeza not fully supported: $compatibility", failure)
                    } else {
                        log(failure.asFailureException(request), "Could not get request id for login: %s", failure)
                    }
                } else {
                    log(failure.asFailureException(request), "Could not process login: $request", failure)
                }
            }

            override fun onProcessing(
                request: Request,
                update: String
            ) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            override fun onSuccess(
                request: Request,
                result: Boolean
            ) {
                // The app id is passed to saveAppId on both outcomes, before the login or
                // already-logged-in message.
                val capabilities = request.capabilities
                val descriptor = capabilities.descriptor
                val appId = descriptor.appId
                saveAppId(appId)
                if (result) {
                    log("Renbeza login: %s -> %s", appId, descriptor)
                } else {
                    log("Renbeza already logged in: %s -> %s", appId, descriptor)
                }
            }

        }

        return client.configManager
            .requestFor(
                login,
                requestCode
            ) { request: Request -> logLoginAtRenbezaRequest(log, requestCode, login, locale, request) }
    }

    /**
     * Configures without an onStore override, so this handler picks no store itself and only logs
     * the resulting store with the descriptor. The locale goes into the request options before
     * processing.
     */
    @JvmStatic
    fun configureAtRenbezaSample(
        client: Client,
        locale: Locale? = null,
        requestCode: Long? = null
    ): Boolean {
        val log = client.log

        val configuration = object : ConfigureAtRenbeza {

            override val processingUpdates = true

            override fun onFailure(
                manager: Manager<*>,
                request: Request?,
                failure: Failure
            ) {
                if (request == null) {
                    if (failure.code == 200) {
                        // Looks up ConfigureAtRenbeza's own entry in the supported actions, which
                        // may be null when the capabilities or the entry are missing.
                        val compatibility = client.clientManager.capabilities?.supportedActions?.get(ConfigureAtRenbeza::class.java)
                        log(failure.asFailureException(request), "ConfigureAtRenbeza not fully supported: $compatibility", failure)
                    } else {
                        log(failure.asFailureException(request), "Could not get request id for configuration: %s", failure)
                    }
                } else {
                    log(failure.asFailureException(request), "Could not process configuration: $request", failure)
                }
            }

            override fun onSuccess(
                request: Request,
                result: Store
            ) {
                val capabilities = request.capabilities
                log("Configured Renbeza: %s -> %s", result, capabilities.descriptor)
            }

            override fun onProcessing(
                request: Request,
                update: String
            ) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

        }

        return client.configManager
            .requestFor(
                configuration,
                requestCode
            ) { request: Request -> logConfigureAtRenbezaRequest(log, requestCode, configuration, locale, request) }
    }

    /**
     * Works like configureAtRenbezaSample but sets earlyResult to true and overrides onResult. Its
     * request helper applies the locale in the same way.
     */
    @JvmStatic
    fun configureAtRenbezaWithEarlyResultSample(
        client: Client,
        locale: Locale? = null,
        requestCode: Long? = null
    ): Boolean {
        val log = client.log

        val configuration = object : ConfigureAtRenbeza {

            override val earlyResult = true

            override val processingUpdates = true

            override fun onFailure(
                manager: Manager<*>,
                request: Request?,
                failure: Failure
            ) {
                if (request == null) {
                    if (failure.code == 200) {
                        val compatibility = client.clientManager.capabilities?.supportedActions?.get(ConfigureAtRenbeza::class.java)
                        log(failure.asFailureException(request), "ConfigureAtRenbeza not fully supported: $compatibility", failure)
                    } else {
                        log(failure.asFailureException(request), "Could not get request id for configuration: %s", failure)
                    }
                } else {
                    log(failure.asFailureException(request), "Could not process configuration: $request", failure)
                }
            }

            override fun onResult(
                request: Request,
                result: Store?,
                failure: Failure?
            ) {
                // Either argument may be null, and each missing one is logged with a placeholder
                // instead of null.
                log("Configured early result: %s -> (%s, %s)", request, result ?: "no store", failure ?: "no failure")
            }

            override fun onSuccess(
                request: Request,
                result: Store
            ) {
                // Logs the terminal from the capabilities as well as the descriptor, which the
                // plain ConfigureAtRenbeza sample does not.
                val capabilities = request.capabilities
                log("Configured Renbeza: %s = %s -> %s", result, capabilities.terminal, capabilities.descriptor)
            }

            override fun onProcessing(
                request: Request,
                update: String
            ) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

        }

        return client.configManager
            .requestFor(
                configuration,
                requestCode
            ) { request: Request -> logConfigureAtEarlyResultRequest(log, requestCode, configuration, locale, request) }
    }

    /**
     * Configures Renbeza for the store with the given acquirer store id.
     */
    @JvmStatic
    fun configureRenbezaByAcquirerStoreIdSample(client: Client, acquirerStoreId: String, requestCode: Long = 442): Boolean {
        val log = client.log

        val configuration = object : ConfigureRenbeza, RequestHandler {

            override val processingUpdates = true

            override fun onProcessing(
                request: Request,
                update: String
            ) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            override fun onFailure(
                manager: Manager<*>,
                request: Request?,
                failure: Failure
            ) {
                if (request == null) {
                    // Here asFailureException is called without the request, unlike the samples
                    // above, and the failure is not passed as a log argument.
                    log(failure.asFailureException(), "Could not get request id for configuration")
                } else {
                    if (failure.code == 2400) { // no such store
                        // Logs the acquirer store id that was asked for, so a 2400 failure can be
                        // traced back to its input.
                        log(failure.asFailureException(), "No such store: '%s'", acquirerStoreId)
                    } else if (failure.code == 2500) {
                        log(failure.asFailureException(), "No more terminals available")
                    } else if (failure.code == 2800) {
                        log(failure.asFailureException(), "Configuration failure: '%s'", acquirerStoreId)
                    } else {
                        log(failure.asFailureException(), "Could not process configuration")
                    }
                }
            }

            override fun onStore(
                request: Request,
                stores: List<Store>,
                response: ConfigureRenbezaOnStoreCallback
            ) {
                // Ignores the offered list and answers with a reference built from the acquirer
                // store id, so no name matching happens in this handler.
                response(request, acquirerStoreIdReferenceOf(acquirerStoreId))
            }

            override fun onSuccess(
                request: Request,
                result: Store
            ) {
                val capabilities = request.capabilities
                log("Configured Renbeza: %s = %s -> %s", result, capabilities.terminal, capabilities.descriptor)
                // Goes over the entries of the resulting store and compares each acquirerStoreId
                // with the requested one, ignoring case, logging whether each matched.
                result.forEach {
                    val equals = acquirerStoreId.equals(it.acquirerStoreId, ignoreCase = true)
                    log("- Associated acquire store: %s = %s -> matched: %s", it.acquirerStoreId, it, equals)
                }
            }

        }

        // requestCode defaults to 442; the helper logs the acquirer store id along with the
        // request id.
        return client.configManager
            .requestFor(
                configuration,
                requestCode
            ) { request: Request -> logAcquirerStoreIdConfigRequest(log, acquirerStoreId, requestCode, configuration, request) }
    }

    /**
     * Configures Renbeza by the given, or a randomly chosen, store reference.
     *
     * @param storeReference the provided store reference, or a random acquirer store id
     * @param partnerTerminalId the partner terminal id to resolve, if any
     * @param requestCode for configuration, default 443
     * */
    @JvmStatic
    fun configureRenbezaByStoreReferenceAndPartnerTerminalIdSample(
        client: Client,
        storeReference: StoreReference<*>? = null,
        partnerTerminalId: String? = null,
        requestCode: Long = 443
    ): Boolean {
        val log = client.log

        // Implements ConfigureRenbeza alone, without RequestHandler, and picks its reference in
        // onStore.
        val configuration = object : ConfigureRenbeza {

            override val processingUpdates = true

            override fun onFailure(
                manager: Manager<*>,
                request: Request?,
                failure: Failure
            ) {
                if (request == null) {
                    log(failure.asFailureException(), "Could not get request id for configuration")
                } else {
                    // The 2400 and 2800 messages log the given reference or 'random'. When no
                    // reference was given, the random reference built in onStore is not shown
                    // here. Code 2550 names the partner terminal id instead.
                    if (failure.code == 2400) { // no such store
                        log(failure.asFailureException(), "No such store: '%s'", storeReference?.toString(true) ?: "random")
                    } else if (failure.code == 2550) {
                        log(failure.asFailureException(), "No such terminal: '%s'", partnerTerminalId)
                    } else if (failure.code == 2500) {
                        log(failure.asFailureException(), "No more terminals available")
                    } else if (failure.code == 2800) {
                        log(failure.asFailureException(), "Configuration failure: '%s'", storeReference?.toString(true) ?: "random")
                    } else {
                        log(failure.asFailureException(), "Could not process configuration")
                    }
                }
            }

            override fun onProcessing(
                request: Request,
                update: String
            ) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            override fun onStore(
                request: Request,
                stores: List<Store>,
                response: ConfigureRenbezaOnStoreCallback
            ) {
                // given store reference, or the acquirer store id of a random store
                val reference = storeReference ?: acquirerStoreIdReferenceOf(stores.random().acquirerStoreId)
                // The reference is logged with toString(true), the same form the failure messages
                // use.
                log("Store reference to resolve: '%s'", reference.toString(true))
                // The partner terminal id is passed along even when it is null.
                response(request, reference, partnerTerminalId)
            }

            override fun onSuccess(
                request: Request,
                result: Store
            ) {
                val capabilities = request.capabilities
                // Logs terminalConfigId rather than the terminal object. When a partner terminal
                // id was given, it also logs the config id it resolved to and the terminal's
                // partner id for comparison.
                log("Configured Renbeza: %s = %s -> %s", result, capabilities.terminalConfigId, capabilities.descriptor)
                partnerTerminalId?.let {
                    val terminalId = capabilities.terminalConfigId
                    val terminal = capabilities.terminal
                    log("Partner terminal id resolved to terminal id: %s => %s: %s", it, terminalId, terminal?.partnerId)
                }
            }

        }

        return client.configManager
            .requestFor(
                configuration,
                requestCode
            ) { request: Request -> logStoreReferenceConfigRequest(log, storeReference, partnerTerminalId, requestCode, configuration, request) }
    }
}

/**
 * Sets the compatibility option before processing. A compatibility passed in always wins.
 * Otherwise a request whose supportedAction is not FULL gets PARTIAL, and a FULL one keeps its
 * option. Example: a null compatibility with supportedAction FULL leaves the option unchanged;
 * with any other value it becomes PARTIAL.
 */
private fun logConfigureRenbezaRequest(
    log: Logger,
    requestCode: Long,
    handler: Any?,
    compatibility: ClientCompatibility?,
    request: Request
) {
    log("Got request id for configuration: (%s, %s) -> %s", request.id, requestCode, handler)
    if (compatibility != null) {
        request.options.compatibility = compatibility
    } else if (request.supportedAction() != ClientCompatibility.FULL) {
        request.options.compatibility = ClientCompatibility.PARTIAL
    }
    request.process()
}

/**
 * Logs the reference, or 'random acquirer store id' when none was given, and the partner terminal
 * id, or a placeholder, then processes with no options set.
 */
private fun logStoreReferenceConfigRequest(
    log: Logger,
    storeReference: StoreReference<*>?,
    partnerTerminalId: String?,
    requestCode: Long,
    handler: Any?,
    request: Request
) {
    log("Got request id for configuration of store with store reference and partner terminal id: ('%s', '%s') -> (%s, %s) -> %s", storeReference?.toString(true) ?: "random acquirer store id", partnerTerminalId ?: "no partner terminal id", request.id, requestCode, handler)
    request.process()
}

/**
 * Stores the locale, which may be null, as the app locale and adds two POS data entries through
 * the chained posData calls. Only then does it process, because options must be set before that
 * call.
 */
private fun logLaunchRequest(
    log: Logger,
    handler: Any?,
    locale: Locale?,
    request: Request
) {
    log("Got request id for launch: (%s, %d) -> %s", request.id, request.requestCode, handler)
    val options = request.options
    options.appLocale = locale
    options.posData("pos-key1", 42).posData("pos-key2", false) // arbitrary pos data
    request.process()
}

/**
 * Stores the locale as the app locale before process; a null locale is written as well.
 */
private fun logConfigureAtRenbezaRequest(
    log: Logger,
    requestCode: Long?,
    handler: Any?,
    locale: Locale?,
    request: Request
) {
    log("Got request id for configuration: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
    val options = request.options
    options.appLocale = locale
    request.process()
}

/**
 * Same steps as the ConfigureAtRenbeza helper: log, store the locale, process.
 */
private fun logConfigureAtEarlyResultRequest(
    log: Logger,
    requestCode: Long?,
    handler: Any?,
    locale: Locale?,
    request: Request
) {
    log("Got request id for configuration: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
    val options = request.options
    options.appLocale = locale
    request.process()
}

/**
 * Applies the login locale as the app locale before processing, just as the configuration helpers
 * do.
 */
private fun logLoginAtRenbezaRequest(
    log: Logger,
    requestCode: Long?,
    handler: Any?,
    locale: Locale?,
    request: Request
) {
    log("Got request id for login: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
    val options = request.options
    options.appLocale = locale
    request.process()
}

/**
 * Like the release, unlock and wrong-login helpers below, this one logs the id with the request
 * code or 'no code' and then processes, setting no options.
 */
private fun logLoginPosAppEncryptionRequest(
    log: Logger,
    requestCode: Long?,
    handler: Any?,
    request: Request
) {
    log("Got request id for login: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
    request.process()
}

private fun logLoginRenbezaRequest(
    log: Logger,
    requestCode: Long?,
    handler: Any?,
    request: Request
) {
    log("Got request id for login: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
    request.process()
}

private fun logLoginSdkEncryptionRequest(
    log: Logger,
    requestCode: Long?,
    handler: Any?,
    request: Request
) {
    log("Got request id for login: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
    request.process()
}

/**
 * Prints 'no code' when the release sample was given no request code.
 */
private fun logReleaseRenbezaRequest(
    log: Logger,
    requestCode: Long?,
    handler: Any?,
    request: Request
) {
    log("Got request id for release: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
    request.process()
}

private fun logUnlockRenbezaRequest(
    log: Logger,
    requestCode: Long?,
    handler: Any?,
    request: Request
) {
    log("Got request id for unlock: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
    request.process()
}

private fun logWrongLoginRenbezaRequest(
    log: Logger,
    requestCode: Long?,
    handler: Any?,
    request: Request
) {
    log("Got request id for login: (%s, %s) -> %s", request.id, requestCode ?: "no code", handler)
    request.process()
}


/**
 * Unlike the other helpers, this one takes a non-null handler and always has a request code, since
 * the sample defaults it to 442.
 */
private fun logAcquirerStoreIdConfigRequest(
    log: Logger,
    acquirerStoreId: String,
    requestCode: Long,
    handler: Any,
    request: Request
) {
    log("Got request id for configuration of store with acquirer store id: '%s' -> (%s, %s) -> %s", acquirerStoreId, request.id, requestCode, handler)
    request.process()
}

/**
 * Serves as the request lambda for both the key request and the login request of the server-side
 * encryption sample; it adds no logging or options.
 */
private fun processRequest(request: Request) {
    request.process()
}
