package io.renbeza.client.config

/**
 * @category Config
 */
object ConfigFailures {

    /**
     * Shares the value 2000 with LOGIN_INVALID_CREDENTIALS, so a check against either name matches
     * the same failure. Every code here lies within
     * CONFIG_FAILURE_CODE_MIN..CONFIG_FAILURE_CODE_MAX (2000..2999). New codes should stay in that
     * range so range checks still recognise them.
     */
    @Deprecated("use LOGIN_INVALID_CREDENTIALS")
    const val LOGIN_FAILED = 2000

    /**
     * Could not login due to invalid credentials (username/password).
     */
    const val LOGIN_INVALID_CREDENTIALS = 2000

    /**
     * Could not login due a temporary account lock.
     */
    const val LOGIN_LOCKED = 2100

    /**
     * The login could not be completed.
     */
    const val LOGIN_INCOMPLETE = 2200

    /**
     * Could not login with the issued credentials.
     */
    const val LOGIN_FAILURE = 2300

    /**
     * An error occurred attempting to retrieve the store.
     */
    const val STORE_NOT_FOUND = 2400

    /**
     * An error occurred attempting to retrieve a terminal id.
     */
    const val TERMINALS_DEPLETED = 2500


    /**
     * An unexpected error occurred during configuration.
     */
    const val CONFIGURATION_FAILURE = 2800

    /**
     * The operation requires authentication before being able to proceed.
     */
    const val AUTHENTICATION_REQUIRED = 2900


    /**
     * The operation requires configuration before being able to proceed, but no such configuration could be found,
     * at least not one valid for the current request.
     */
    const val CONFIGURATION_REQUIRED = 2950

    /**
     * The requested operation could not be performed due to a configuration issue.
     */
    const val CONFIGURATION_EXPIRED = 2960

    /**
     * The operation could not be performed due a terminal specific configuration.
     */
    const val TERMINAL_NOT_FOUND = 2550

}
