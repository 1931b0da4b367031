/*
 * Defines typed PersistableBundle keys in three namespaces (SettingKeys, LogKeys and StoreKeys),
 * plus a companion registry that maps module IDs and response keys onto them. Every KeyFactory
 * call in a namespace, including calls made inside its nested objects, receives that namespace's
 * private HashSet, and keysView exposes that set read-only. The registry's readKeys returns one of
 * those views, chosen by which ResponseData key the caller holds. Kotlin initializes a nested
 * object only on first access, so the KeyFactory calls of, for example, SettingKeys.ReaderKeys run
 * then, not when SettingKeys loads. RequestInfo and PageInfo create no keys of their own; they
 * rename existing ConfigKeys and RetryKeys instances, so reading them initializes those objects
 * first. ErrorCodes is a standalone table of negative Int constants.
 */
package io.renbeza.client.meta.keys

import android.os.PersistableBundle
import io.renbeza.client.meta.protocol.BundleKey
import java.util.Collections

/**
 * Bundle keys grouped by namespace, plus the module registry.
 * Each namespace passes its own key set to [KeyFactory] and exposes a read-only view of it.
 */
interface Preferences {
    /**
     * The companion implements the protocol interface of the same simple name, so inside
     * Preferences the bare name ModuleRegistry means this object, and the interface is reached
     * only through its full package path, as on this line. Its members can also be called on
     * Preferences directly, as in Preferences[10].
     */
    companion object ModuleRegistry : io.renbeza.client.meta.protocol.ModuleRegistry {
        const val MODULE_ID_ZERO = 0
        /**
         * MODULE_ID_ONE is in neither moduleIds nor the when in get, so get(MODULE_ID_ONE) returns
         * null and moduleCount does not count it.
         */
        const val MODULE_ID_ONE = 1
        const val MODULE_ID_TEN = 10
        /**
         * Along with MODULE_ID_ZERO and MODULE_ID_TEN, this ID makes up the three-element
         * moduleIds set.
         */
        const val MODULE_ID_TWENTY = 20

        /**
         * Module IDs for which [get] returns a collection.
         */
        override val moduleIds: Set<Int> = setOf(MODULE_ID_ZERO, MODULE_ID_TEN, MODULE_ID_TWENTY)

        /**
         * Computed from moduleIds on each read instead of being stored, so it is 3 for the set {0,
         * 10, 20} and tracks that set without a second count to update.
         */
        override val moduleCount: Int
            get() = moduleIds.size

        /**
         * Returns the private VERSION constant, which is 1; toString below reports the same number
         * as text.
         */
        override val version: Int
            get() = VERSION

        /**
         * @return The collection for the given module ID, or null if the ID is not one of [moduleIds].
         */
        override operator fun get(moduleId: Int): MessageIdCollection? =
            when (moduleId) {
                // The when and moduleIds must list the same IDs, or moduleIds would advertise an
                // ID for which get returns null. For example, get(10) returns MessageIds, get(20)
                // returns MessageData and get(5) falls through to null.
                MODULE_ID_ZERO -> DefaultMessageIds
                MODULE_ID_TEN -> MessageIds
                MODULE_ID_TWENTY -> MessageData
                else -> null
            }

        /**
         * @return The key names of the namespace stored under the given response key, or an empty set.
         */
        override fun readKeys(key: BundleKey<PersistableBundle>): Set<String> =
            when (key) {
                // Branches are matched with ==, so the BundleKey's equals decides. Each branch
                // builds a new unmodifiable wrapper over the live set, not a copy, so names added
                // to that set later still show up in a view already handed out.
                ResponseData.RESULT_KEY ->
                    SettingKeys.keysView
                ResponseData.RECEIPT_KEY ->
                    StoreKeys.keysView
                ResponseData.FAILURE_KEY ->
                    LogKeys.keysView
                else ->
                    emptySet()
            }

        /**
         * Yields "1", so logging or string-concatenating the registry prints its version number.
         */
        override fun toString(): String = VERSION.toString()

        /**
         * Declared after its uses, but a const val has no runtime initialization order, so version
         * and toString never see 0.
         */
        private const val VERSION = 1
    }

    /**
     * Settings namespace. All of its nested objects below register into its one keys set, and
     * readKeys returns its keysView for ResponseData.RESULT_KEY.
     */
    object SettingKeys {
        /**
         * Plain, unsynchronized HashSet shared by the KeyFactory calls of SettingKeys and every
         * nested object under it. keysView wraps it rather than copying it.
         */
        private val keys = HashSet<String>()

        /**
         * All seven top-level SettingKeys entries hold PersistableBundle values. This first one
         * takes its name from a call, settingPinger(), and the rest from constants; typed keys
         * convert the name with toString() before passing it on.
         */
        val PINGER = KeyFactory.typedKey(ModelMessageCompanion.settingPinger().toString(), keys, PersistableBundle::class.java)

        /**
         * TERMINAL is a top-level bundle key here and is separate from the nested TerminalKeys
         * object below.
         */
        val TERMINAL = KeyFactory.typedKey(ModelMessageCompanion.SETTING_TERMINAL.toString(), keys, PersistableBundle::class.java)

        /**
         * CONFIG is the same object as RequestInfo.DEFAULT_CONFIG_KEY, so the two names cannot
         * drift apart.
         */
        val CONFIG = KeyFactory.typedKey(ModelMessageCompanion.SETTING_CONFIG.toString(), keys, PersistableBundle::class.java)

        val RECEIPT = KeyFactory.typedKey(ModelMessageCompanion.SETTING_RECEIPT.toString(), keys, PersistableBundle::class.java)

        val CHECKSUM = KeyFactory.typedKey(ModelMessageCompanion.SETTING_CHECKSUM.toString(), keys, PersistableBundle::class.java)

        val PRINTER = KeyFactory.typedKey(ModelMessageCompanion.SETTING_PRINTER.toString(), keys, PersistableBundle::class.java)

        val NOTIFIER = KeyFactory.typedKey(ModelMessageCompanion.SETTING_NOTIFIER.toString(), keys, PersistableBundle::class.java)

        /**
         * Nested objects are initialized on first access, not together with SettingKeys, so the
         * KeyFactory calls here run against the shared set only when some ReaderKeys member is
         * first read. The same holds for every nested object in this file.
         */
        object ReaderKeys {
            val VENDOR_ID = KeyFactory.stringKey(ModelMessageCompanion.readerVendorId(), keys)

            // Int::class.java is the primitive int class on the JVM, not java.lang.Integer. The
            // same applies to the Long, Boolean and Double keys throughout.
            val TRANSACTION_TIMEOUT = KeyFactory.typedKey(ModelMessageCompanion.READER_TRANSACTION_TIMEOUT.toString(), keys, Int::class.java)

            val CARD_PESELECT = KeyFactory.stringKey(ModelMessageCompanion.READER_CARD_PESELECT, keys)
        }

        /**
         * A mix of string keys and typed keys. TENDER_AUTH_TYPE, TENDER_1_TYPE, TENDER_2_TYPE and
         * MAX_TICKETS hold Int, and TERMINAL_TIMEOUT is the only Long.
         */
        object TerminalKeys {
            val TERMINAL_NAME = KeyFactory.stringKey(ModelMessageCompanion.terminalName(), keys)

            val STORE_NAME = KeyFactory.stringKey(ModelMessageCompanion.TERMINAL_STORE_NAME, keys)

            val TENDER_AUTH_TYPE = KeyFactory.typedKey(ModelMessageCompanion.TERMINAL_TENDER_AUTH_TYPE.toString(), keys, Int::class.java)

            val TENDER_1_TYPE = KeyFactory.typedKey(ModelMessageCompanion.TERMINAL_TENDER_1_TYPE.toString(), keys, Int::class.java)

            val CASHBACK_TYPE = KeyFactory.stringKey(ModelMessageCompanion.TERMINAL_CASHBACK_TYPE, keys)

            val TENDER_2_TYPE = KeyFactory.typedKey(ModelMessageCompanion.TERMINAL_TENDER_2_TYPE.toString(), keys, Int::class.java)

            val ASYNC_TYPE = KeyFactory.stringKey(ModelMessageCompanion.TERMINAL_ASYNC_TYPE, keys)

            val NUMBER_OF_TICKETS = KeyFactory.stringKey(ModelMessageCompanion.TERMINAL_NUMBER_OF_TICKETS, keys)

            val TENDER_1_NAME = KeyFactory.stringKey(ModelMessageCompanion.TERMINAL_TENDER_1_NAME, keys)

            val TENDER_2_NAME = KeyFactory.stringKey(ModelMessageCompanion.TERMINAL_TENDER_2_NAME, keys)

            val MAX_TICKETS = KeyFactory.typedKey(ModelMessageCompanion.TERMINAL_MAX_TICKETS.toString(), keys, Int::class.java)

            val ADDRESS = KeyFactory.stringKey(ModelMessageCompanion.TERMINAL_ADDRESS, keys)

            val TERMINAL_NUMBER = KeyFactory.stringKey(ModelMessageCompanion.TERMINAL_TERMINAL_NUMBER, keys)

            /**
             * This key is separate from StoreKeys.TerminalSettingKeys.MERCHANT_NUMBER. The two are
             * built from different constants and registered in different namespace sets.
             */
            val MERCHANT_NUMBER = KeyFactory.stringKey(ModelMessageCompanion.TERMINAL_MERCHANT_NUMBER, keys)

            val CHAIN_NUMBER = KeyFactory.stringKey(ModelMessageCompanion.TERMINAL_CHAIN_NUMBER, keys)

            val CHAIN_NAME = KeyFactory.stringKey(ModelMessageCompanion.TERMINAL_CHAIN_NAME, keys)

            /**
             * TERMINAL_TIMEOUT holds a Long; the timeouts in StoreKeys.TimeoutKeys hold Int.
             */
            val TERMINAL_TIMEOUT = KeyFactory.typedKey(ModelMessageCompanion.TERMINAL_TERMINAL_TIMEOUT.toString(), keys, Long::class.java)

            val WEBSITE = KeyFactory.stringKey(ModelMessageCompanion.TERMINAL_WEBSITE, keys)
        }

        /**
         * Value types here are mixed (Boolean, PersistableBundle, Array<String>, IntArray, Int,
         * Long and plain string keys), so callers must go by each key's own declared type, not by
         * the object's name.
         */
        object BooleanSettingKeys {
            val AUTO_RETRY = KeyFactory.typedKey(ModelMessageCompanion.booleanAutoRetry().toString(), keys, Boolean::class.java)

            val AUTO_RECEIPT = KeyFactory.typedKey(ModelMessageCompanion.BOOLEAN_AUTO_RECEIPT.toString(), keys, Boolean::class.java)

            val AUTO_COPY = KeyFactory.typedKey(ModelMessageCompanion.BOOLEAN_AUTO_COPY.toString(), keys, PersistableBundle::class.java)

            val PHONE_FONT = KeyFactory.typedKey(ModelMessageCompanion.BOOLEAN_PHONE_FONT.toString(), keys, PersistableBundle::class.java)

            /**
             * Array<String>::class.java is the String[] class, so SIGNER_FONT, POS_FONT,
             * REPORT_FONT and APP take string arrays.
             */
            val SIGNER_FONT = KeyFactory.typedKey(ModelMessageCompanion.BOOLEAN_SIGNER_FONT.toString(), keys, Array<String>::class.java)

            val POS_FONT = KeyFactory.typedKey(ModelMessageCompanion.BOOLEAN_POS_FONT.toString(), keys, Array<String>::class.java)

            val REPORT_FONT = KeyFactory.typedKey(ModelMessageCompanion.BOOLEAN_REPORT_FONT.toString(), keys, Array<String>::class.java)

            val RECEIPT_IMAGES = KeyFactory.typedKey(ModelMessageCompanion.BOOLEAN_RECEIPT_IMAGES.toString(), keys, PersistableBundle::class.java)

            /**
             * IntArray::class.java is int[], so WEB takes a primitive int array.
             */
            val WEB = KeyFactory.typedKey(ModelMessageCompanion.BOOLEAN_WEB.toString(), keys, IntArray::class.java)

            val APP = KeyFactory.typedKey(ModelMessageCompanion.BOOLEAN_APP.toString(), keys, Array<String>::class.java)

            val TOKEN = KeyFactory.typedKey(ModelMessageCompanion.BOOLEAN_TOKEN.toString(), keys, PersistableBundle::class.java)

            /**
             * LOGIN holds an Int, unlike the string-typed UserKeys.LOGIN in StoreKeys.
             */
            val LOGIN = KeyFactory.typedKey(ModelMessageCompanion.BOOLEAN_LOGIN.toString(), keys, Int::class.java)

            /**
             * ENABLE_LOGGING and CLOUD are string keys, although the other keys in this object are
             * typed.
             */
            val ENABLE_LOGGING = KeyFactory.stringKey(ModelMessageCompanion.BOOLEAN_ENABLE_LOGGING, keys)

            val LANGUAGES = KeyFactory.typedKey(ModelMessageCompanion.BOOLEAN_LANGUAGES.toString(), keys, PersistableBundle::class.java)

            val CLOUD = KeyFactory.stringKey(ModelMessageCompanion.BOOLEAN_CLOUD, keys)

            val COUNTRY = KeyFactory.typedKey(ModelMessageCompanion.BOOLEAN_COUNTRY.toString(), keys, PersistableBundle::class.java)

            val COUNTRY_CODE = KeyFactory.typedKey(ModelMessageCompanion.BOOLEAN_COUNTRY_CODE.toString(), keys, PersistableBundle::class.java)

            /**
             * TIMEOUT is the only Long key in this object.
             */
            val TIMEOUT = KeyFactory.typedKey(ModelMessageCompanion.BOOLEAN_TIMEOUT.toString(), keys, Long::class.java)
        }

        /**
         * FLAG is the only typed key here (an IntArray); the other five are string keys.
         */
        object DisplayKeys {
            val INDEX_NAME = KeyFactory.stringKey(ModelMessageCompanion.displayIndexName(), keys)

            val BUNDLE = KeyFactory.stringKey(ModelMessageCompanion.DISPLAY_BUNDLE, keys)

            val FLAG = KeyFactory.typedKey(ModelMessageCompanion.DISPLAY_FLAG.toString(), keys, IntArray::class.java)

            val RATE = KeyFactory.stringKey(ModelMessageCompanion.DISPLAY_RATE, keys)

            val RATE_DATA = KeyFactory.stringKey(ModelMessageCompanion.DISPLAY_RATE_DATA, keys)

            val TRANSLATION = KeyFactory.stringKey(ModelMessageCompanion.DISPLAY_TRANSLATION, keys)
        }

        /**
         * All four entries are stringKey keys.
         */
        object StringSettingKeys {
            val SERVER = KeyFactory.stringKey(ModelMessageCompanion.stringServer(), keys)

            val CERTIFICATE = KeyFactory.stringKey(ModelMessageCompanion.STRING_CERTIFICATE, keys)

            val IMAGES = KeyFactory.stringKey(ModelMessageCompanion.STRING_IMAGES, keys)

            val TIMEOUT_TEXT = KeyFactory.stringKey(ModelMessageCompanion.STRING_TIMEOUT_TEXT, keys)
        }

        /**
         * Nine of these keys are reused under other names by RequestInfo.Keys, so reading
         * RequestInfo.Keys triggers this object's initialization first.
         */
        object ConfigKeys {
            val CURRENCY = KeyFactory.stringKey(ModelMessageCompanion.configCurrency(), keys)

            /**
             * UUID holds an Int, not a string, and RequestInfo.Keys.CALL_CODE refers to it.
             */
            val UUID = KeyFactory.typedKey(ModelMessageCompanion.CONFIG_UUID.toString(), keys, Int::class.java)

            val POS_NAME = KeyFactory.stringKey(ModelMessageCompanion.CONFIG_POS_NAME, keys)

            val POS_VERSION_NAME = KeyFactory.stringKey(ModelMessageCompanion.CONFIG_POS_VERSION_NAME, keys)

            val TERMINAL_NUMBER = KeyFactory.typedKey(ModelMessageCompanion.CONFIG_TERMINAL_NUMBER.toString(), keys, Int::class.java)

            /**
             * CARD_PAYMENT is the PersistableBundle key that RequestInfo.Keys.PAGE points at.
             */
            val CARD_PAYMENT = KeyFactory.typedKey(ModelMessageCompanion.CONFIG_CARD_PAYMENT.toString(), keys, PersistableBundle::class.java)

            /**
             * REFUNDS_ALLOWED and ROLES both hold Long values; RequestInfo reads them as
             * VALID_UNTIL and TIMEOUT_MS.
             */
            val REFUNDS_ALLOWED = KeyFactory.typedKey(ModelMessageCompanion.CONFIG_REFUNDS_ALLOWED.toString(), keys, Long::class.java)

            val ROLES = KeyFactory.typedKey(ModelMessageCompanion.CONFIG_ROLES.toString(), keys, Long::class.java)

            val READER_APPS = KeyFactory.stringKey(ModelMessageCompanion.CONFIG_READER_APPS, keys)

            val READER_TYPES = KeyFactory.stringKey(ModelMessageCompanion.CONFIG_READER_TYPES, keys)

            /**
             * IMPRINT, AMOUNT_ENTRY, SIGNATURE and SCAN are the Boolean keys in ConfigKeys.
             */
            val IMPRINT = KeyFactory.typedKey(ModelMessageCompanion.CONFIG_IMPRINT.toString(), keys, Boolean::class.java)

            val PIN = KeyFactory.typedKey(ModelMessageCompanion.CONFIG_PIN.toString(), keys, PersistableBundle::class.java)

            val AMOUNT_ENTRY = KeyFactory.typedKey(ModelMessageCompanion.CONFIG_AMOUNT_ENTRY.toString(), keys, Boolean::class.java)

            val TAX_RATE = KeyFactory.stringKey(ModelMessageCompanion.CONFIG_TAX_RATE, keys)

            val TAX_AMOUNT = KeyFactory.stringKey(ModelMessageCompanion.CONFIG_TAX_AMOUNT, keys)

            val TAX_SCALE = KeyFactory.stringKey(ModelMessageCompanion.CONFIG_TAX_SCALE, keys)

            val DECIMAL = KeyFactory.stringKey(ModelMessageCompanion.CONFIG_DECIMAL, keys)

            val GROUPING = KeyFactory.stringKey(ModelMessageCompanion.CONFIG_GROUPING, keys)

            val TAX_ENTRY = KeyFactory.typedKey(ModelMessageCompanion.CONFIG_TAX_ENTRY.toString(), keys, PersistableBundle::class.java)

            val ZONE_PROFILE = KeyFactory.typedKey(ModelMessageCompanion.CONFIG_ZONE_PROFILE.toString(), keys, PersistableBundle::class.java)

            val LAST_ENTRY = KeyFactory.stringKey(ModelMessageCompanion.CONFIG_LAST_ENTRY, keys)

            val SIGNATURE = KeyFactory.typedKey(ModelMessageCompanion.CONFIG_SIGNATURE.toString(), keys, Boolean::class.java)

            val SCAN = KeyFactory.typedKey(ModelMessageCompanion.CONFIG_SCAN.toString(), keys, Boolean::class.java)

            val REGION = KeyFactory.typedKey(ModelMessageCompanion.CONFIG_REGION.toString(), keys, Long::class.java)

            /**
             * TAX_ROUNDING is the last key declared here, and RequestInfo.Keys.CHANNEL refers to
             * it.
             */
            val TAX_ROUNDING = KeyFactory.stringKey(ModelMessageCompanion.CONFIG_TAX_ROUNDING, keys)
        }

        object ReceiptKeys {
            val ACQUIRER_ID = KeyFactory.stringKey(ModelMessageCompanion.receiptAcquirerId(), keys)

            /**
             * Declared with Any::class.java, so this key names no narrower value type.
             * StoreKeys.STORE, SyncKeys.SETTINGS, SyncKeys.ACTIVE and ProfileKeys.ANDROID are
             * declared the same way.
             */
            val PHONE_MERCHANT = KeyFactory.typedKey(ModelMessageCompanion.RECEIPT_PHONE_MERCHANT.toString(), keys, Any::class.java)

            /**
             * POS_MERCHANT holds a Long, while ACQUIRER_ID is a string key.
             */
            val POS_MERCHANT = KeyFactory.typedKey(ModelMessageCompanion.RECEIPT_POS_MERCHANT.toString(), keys, Long::class.java)
        }

        /**
         * Read-only view of the key names registered in this namespace.
         */
        val keysView: Set<String>
            get() = Collections.unmodifiableSet(keys)
    }

    /**
     * Log namespace with no nested objects, so all of its keys are created together when LogKeys
     * first initializes. readKeys returns its view for ResponseData.FAILURE_KEY.
     */
    object LogKeys {
        private val keys = HashSet<String>()

        /**
         * LABEL is the one key here whose name comes from a call rather than a constant.
         */
        val LABEL = KeyFactory.stringKey(ModelMessageCompanion.logLabel(), keys)

        val ERROR = KeyFactory.typedKey(ModelMessageCompanion.LOG_ERROR.toString(), keys, PersistableBundle::class.java)

        val PLATFORM = KeyFactory.stringKey(ModelMessageCompanion.LOG_PLATFORM, keys)

        /**
         * PAYMENT_ERROR, SYNC_ERROR, LINK_ERROR, RESPONSE_ERROR, KERNEL_ERROR and MESSAGE_ID hold
         * Int values.
         */
        val PAYMENT_ERROR = KeyFactory.typedKey(ModelMessageCompanion.LOG_PAYMENT_ERROR.toString(), keys, Int::class.java)
        val SYNC_ERROR = KeyFactory.typedKey(ModelMessageCompanion.LOG_SYNC_ERROR.toString(), keys, Int::class.java)
        val LINK_ERROR = KeyFactory.typedKey(ModelMessageCompanion.LOG_LINK_ERROR.toString(), keys, Int::class.java)
        val RESPONSE_ERROR = KeyFactory.typedKey(ModelMessageCompanion.LOG_RESPONSE_ERROR.toString(), keys, Int::class.java)

        val CONTEXT = KeyFactory.stringKey(ModelMessageCompanion.LOG_CONTEXT, keys)

        val MESSAGE = KeyFactory.stringKey(ModelMessageCompanion.LOG_MESSAGE, keys)

        val KERNEL_ERROR = KeyFactory.typedKey(ModelMessageCompanion.LOG_KERNEL_ERROR.toString(), keys, Int::class.java)

        /**
         * PAYLOAD, REPORT, VALIDATION and ERROR are the PersistableBundle keys in LogKeys; the
         * rest are string keys.
         */
        val PAYLOAD = KeyFactory.typedKey(ModelMessageCompanion.LOG_PAYLOAD.toString(), keys, PersistableBundle::class.java)

        val REPORT = KeyFactory.typedKey(ModelMessageCompanion.LOG_REPORT.toString(), keys, PersistableBundle::class.java)

        val ACTION = KeyFactory.stringKey(ModelMessageCompanion.LOG_ACTION, keys)

        val TRANSACTION = KeyFactory.stringKey(ModelMessageCompanion.LOG_TRANSACTION, keys)

        val VALIDATION = KeyFactory.typedKey(ModelMessageCompanion.LOG_VALIDATION.toString(), keys, PersistableBundle::class.java)

        val MESSAGE_ID = KeyFactory.typedKey(ModelMessageCompanion.LOG_MESSAGE_ID.toString(), keys, Int::class.java)

        val VALUE = KeyFactory.stringKey(ModelMessageCompanion.LOG_VALUE, keys)

        /**
         * LEVEL is the last key in LogKeys and is a plain string key.
         */
        val LEVEL = KeyFactory.stringKey(ModelMessageCompanion.LOG_LEVEL, keys)

        /**
         * Read-only view of the key names registered in this namespace.
         */
        val keysView: Set<String>
            get() = Collections.unmodifiableSet(keys)
    }

    /**
     * Largest namespace: one top-level key plus many nested objects, all sharing this object's
     * keys set. readKeys returns its view for ResponseData.RECEIPT_KEY. As with SettingKeys, which
     * keys the set holds depends on which nested objects have already been accessed.
     */
    object StoreKeys {
        private val keys = HashSet<String>()

        /**
         * STORE is the only top-level key in StoreKeys and is typed as Any.
         */
        val STORE = KeyFactory.typedKey(ModelMessageCompanion.store().toString(), keys, Any::class.java)

        /**
         * This nested SettingsKeys is not the top-level SettingKeys namespace; it registers into
         * the StoreKeys set.
         */
        object SettingsKeys {
            val SYNC = KeyFactory.typedKey(ModelMessageCompanion.storeSettingsSync().toString(), keys, PersistableBundle::class.java)

            val CURRENCY = KeyFactory.stringKey(ModelMessageCompanion.STORE_SETTINGS_CURRENCY, keys)
        }

        object AmountKeys {
            val OPERATION = KeyFactory.stringKey(ModelMessageCompanion.amountOperation(), keys)

            val SELECTION = KeyFactory.stringKey(ModelMessageCompanion.AMOUNT_SELECTION, keys)

            val TOTAL = KeyFactory.stringKey(ModelMessageCompanion.AMOUNT_TOTAL, keys)

            /**
             * CASHBACK holds a DoubleArray, while VOID_AMOUNT holds a single Double.
             * ExportKeys.CASHBACK is a different, PersistableBundle key.
             */
            val CASHBACK = KeyFactory.typedKey(ModelMessageCompanion.AMOUNT_CASHBACK.toString(), keys, DoubleArray::class.java)

            val VOID_AMOUNT = KeyFactory.typedKey(ModelMessageCompanion.AMOUNT_VOID_AMOUNT.toString(), keys, Double::class.java)

            val ORIGINAL = KeyFactory.stringKey(ModelMessageCompanion.AMOUNT_ORIGINAL, keys)

            val OPERATIONS = KeyFactory.typedKey(ModelMessageCompanion.AMOUNT_OPERATIONS.toString(), keys, PersistableBundle::class.java)
        }

        object ScreenKeys {
            /**
             * KPI holds a bundle, INDEX an Int and BUILDER a Boolean.
             */
            val KPI = KeyFactory.typedKey(ModelMessageCompanion.screenKpi().toString(), keys, PersistableBundle::class.java)

            val INDEX = KeyFactory.typedKey(ModelMessageCompanion.SCREEN_INDEX.toString(), keys, Int::class.java)

            val BUILDER = KeyFactory.typedKey(ModelMessageCompanion.SCREEN_BUILDER.toString(), keys, Boolean::class.java)
        }

        /**
         * Mostly PersistableBundle keys, apart from the string sync and layout keys and a few
         * typed scalars.
         */
        object ExportKeys {
            val AV = KeyFactory.typedKey(ModelMessageCompanion.EXPORT_AV.toString(), keys, PersistableBundle::class.java)

            val TICKETS = KeyFactory.typedKey(ModelMessageCompanion.EXPORT_TICKETS.toString(), keys, PersistableBundle::class.java)

            val DATA = KeyFactory.typedKey(ModelMessageCompanion.EXPORT_DATA.toString(), keys, PersistableBundle::class.java)

            /**
             * EVENTS is the only Boolean key in ExportKeys.
             */
            val EVENTS = KeyFactory.typedKey(ModelMessageCompanion.EXPORT_EVENTS.toString(), keys, Boolean::class.java)

            val RECEIPTS = KeyFactory.typedKey(ModelMessageCompanion.EXPORT_RECEIPTS.toString(), keys, PersistableBundle::class.java)

            val CASHBACK = KeyFactory.typedKey(ModelMessageCompanion.EXPORT_CASHBACK.toString(), keys, PersistableBundle::class.java)

            val DETAIL = KeyFactory.typedKey(ModelMessageCompanion.EXPORT_DETAIL.toString(), keys, PersistableBundle::class.java)

            val REPORT = KeyFactory.typedKey(ModelMessageCompanion.EXPORT_REPORT.toString(), keys, PersistableBundle::class.java)

            val BALANCE = KeyFactory.typedKey(ModelMessageCompanion.EXPORT_BALANCE.toString(), keys, PersistableBundle::class.java)

            /**
             * From here through REPORT_LAYOUT_TRANSACTION every key is a string key, except
             * SYNC_COUNT, which holds a Long.
             */
            val SYNC_MODE = KeyFactory.stringKey(ModelMessageCompanion.exportSyncMode(), keys)

            val SYNC_TYPE = KeyFactory.stringKey(ModelMessageCompanion.EXPORT_SYNC_TYPE, keys)

            val SYNC_INTERVAL = KeyFactory.stringKey(ModelMessageCompanion.EXPORT_SYNC_INTERVAL, keys)

            val SYNC_HISTORY = KeyFactory.stringKey(ModelMessageCompanion.EXPORT_SYNC_HISTORY, keys)

            val SYNC_ENABLED = KeyFactory.stringKey(ModelMessageCompanion.EXPORT_SYNC_ENABLED, keys)

            val SYNC_MIN_LEVEL = KeyFactory.stringKey(ModelMessageCompanion.EXPORT_SYNC_MIN_LEVEL, keys)

            val SYNC_SEQUENCE = KeyFactory.stringKey(ModelMessageCompanion.EXPORT_SYNC_SEQUENCE, keys)

            val SYNC_NUMBER = KeyFactory.stringKey(ModelMessageCompanion.EXPORT_SYNC_NUMBER, keys)

            val SYNC_COUNT = KeyFactory.typedKey(ModelMessageCompanion.EXPORT_SYNC_COUNT.toString(), keys, Long::class.java)

            val REPORT_LAYOUT_OVERVIEW = KeyFactory.stringKey(ModelMessageCompanion.EXPORT_REPORT_LAYOUT_OVERVIEW, keys)

            val REPORT_LAYOUT_AV = KeyFactory.stringKey(ModelMessageCompanion.EXPORT_REPORT_LAYOUT_AV, keys)

            val REPORT_LAYOUT_BALANCE = KeyFactory.stringKey(ModelMessageCompanion.EXPORT_REPORT_LAYOUT_BALANCE, keys)

            val REPORT_LAYOUT_CASHBACK = KeyFactory.stringKey(ModelMessageCompanion.EXPORT_REPORT_LAYOUT_CASHBACK, keys)

            val REPORT_LAYOUT_RECEIPT = KeyFactory.stringKey(ModelMessageCompanion.EXPORT_REPORT_LAYOUT_RECEIPT, keys)

            val REPORT_LAYOUT_TICKET = KeyFactory.stringKey(ModelMessageCompanion.EXPORT_REPORT_LAYOUT_TICKET, keys)

            val REPORT_LAYOUT_TAX = KeyFactory.stringKey(ModelMessageCompanion.EXPORT_REPORT_LAYOUT_TAX, keys)

            val REPORT_LAYOUT_TRANSACTION = KeyFactory.stringKey(ModelMessageCompanion.EXPORT_REPORT_LAYOUT_TRANSACTION, keys)

            /**
             * The remaining ExportKeys are PersistableBundle keys, except TAX, which holds a Long.
             */
            val OVERVIEW = KeyFactory.typedKey(ModelMessageCompanion.EXPORT_OVERVIEW.toString(), keys, PersistableBundle::class.java)

            val TAX = KeyFactory.typedKey(ModelMessageCompanion.EXPORT_TAX.toString(), keys, Long::class.java)

            val LIST = KeyFactory.typedKey(ModelMessageCompanion.EXPORT_LIST.toString(), keys, PersistableBundle::class.java)

            val PINPAD = KeyFactory.typedKey(ModelMessageCompanion.EXPORT_PINPAD.toString(), keys, PersistableBundle::class.java)

            val SIGNATURE = KeyFactory.typedKey(ModelMessageCompanion.EXPORT_SIGNATURE.toString(), keys, PersistableBundle::class.java)

            val REPORT_LAYOUT = KeyFactory.typedKey(ModelMessageCompanion.EXPORT_REPORT_LAYOUT.toString(), keys, PersistableBundle::class.java)

            val REPORT_THERMAL_PAPER = KeyFactory.typedKey(ModelMessageCompanion.EXPORT_REPORT_THERMAL_PAPER.toString(), keys, PersistableBundle::class.java)
        }

        /**
         * TICKET and PHONE_CACHE are string keys; PHONE_REFRESH holds a Boolean.
         */
        object BatchKeys {
            val TICKET = KeyFactory.stringKey(ModelMessageCompanion.batchTicket(), keys)

            val PHONE_CACHE = KeyFactory.stringKey(ModelMessageCompanion.BATCH_PHONE_CACHE, keys)

            val PHONE_REFRESH = KeyFactory.typedKey(ModelMessageCompanion.BATCH_PHONE_REFRESH.toString(), keys, Boolean::class.java)
        }

        /**
         * Each REQUEST or REQUESTED flag holds a Boolean, and each CODE entry is a string key,
         * four of each.
         */
        object FlagKeys {
            val ACCESSIBILITY_REQUEST = KeyFactory.typedKey(ModelMessageCompanion.flagAccessibilityRequest().toString(), keys, Boolean::class.java)

            val ACCESSIBILITY_CODE = KeyFactory.stringKey(ModelMessageCompanion.FLAG_ACCESSIBILITY_CODE, keys)

            val ACCESSIBILITY_REQUESTED = KeyFactory.typedKey(ModelMessageCompanion.FLAG_ACCESSIBILITY_REQUESTED.toString(), keys, Boolean::class.java)

            val OVERLAY_CODE = KeyFactory.stringKey(ModelMessageCompanion.FLAG_OVERLAY_CODE, keys)

            val OVERLAY_REQUEST = KeyFactory.typedKey(ModelMessageCompanion.FLAG_OVERLAY_REQUEST.toString(), keys, Boolean::class.java)

            val LOCATION_CODE = KeyFactory.stringKey(ModelMessageCompanion.FLAG_LOCATION_CODE, keys)

            val LOCATION_REQUEST = KeyFactory.typedKey(ModelMessageCompanion.FLAG_LOCATION_REQUEST.toString(), keys, Boolean::class.java)

            val PERMISSIONS_CODE = KeyFactory.stringKey(ModelMessageCompanion.FLAG_PERMISSIONS_CODE, keys)
        }

        /**
         * Starts with four string keys, then VALIDATE_LICENSE as a Boolean, then six
         * PersistableBundle keys.
         */
        object TerminalSettingKeys {
            val ACTIVE = KeyFactory.stringKey(ModelMessageCompanion.terminalSettingActive(), keys)

            val MERCHANT_INDEX = KeyFactory.stringKey(ModelMessageCompanion.TERMINAL_SETTING_MERCHANT_INDEX, keys)

            val MERCHANT_NUMBER = KeyFactory.stringKey(ModelMessageCompanion.TERMINAL_SETTING_MERCHANT_NUMBER, keys)

            val CHAIN_NUMBER = KeyFactory.stringKey(ModelMessageCompanion.TERMINAL_SETTING_CHAIN_NUMBER, keys)

            val VALIDATE_LICENSE = KeyFactory.typedKey(ModelMessageCompanion.TERMINAL_SETTING_VALIDATE_LICENSE.toString(), keys, Boolean::class.java)

            val AVAILABLE = KeyFactory.typedKey(ModelMessageCompanion.TERMINAL_SETTING_AVAILABLE.toString(), keys, PersistableBundle::class.java)

            val UNASSIGNED = KeyFactory.typedKey(ModelMessageCompanion.TERMINAL_SETTING_UNASSIGNED.toString(), keys, PersistableBundle::class.java)

            val EXPIRED = KeyFactory.typedKey(ModelMessageCompanion.TERMINAL_SETTING_EXPIRED.toString(), keys, PersistableBundle::class.java)

            val CARD_READER = KeyFactory.typedKey(ModelMessageCompanion.TERMINAL_SETTING_CARD_READER.toString(), keys, PersistableBundle::class.java)

            val ASSIGNED = KeyFactory.typedKey(ModelMessageCompanion.TERMINAL_SETTING_ASSIGNED.toString(), keys, PersistableBundle::class.java)

            val TERMINAL = KeyFactory.typedKey(ModelMessageCompanion.TERMINAL_SETTING_TERMINAL.toString(), keys, PersistableBundle::class.java)
        }

        /**
         * All three timeouts hold Int values.
         */
        object TimeoutKeys {
            val PAYMENT = KeyFactory.typedKey(ModelMessageCompanion.timeoutPayment().toString(), keys, Int::class.java)

            val BACKUP = KeyFactory.typedKey(ModelMessageCompanion.TIMEOUT_BACKUP.toString(), keys, Int::class.java)

            val STORE = KeyFactory.typedKey(ModelMessageCompanion.TIMEOUT_STORE.toString(), keys, Int::class.java)
        }

        /**
         * All three report keys are string keys.
         */
        object ReportKeys {
            val BALANCE = KeyFactory.stringKey(ModelMessageCompanion.reportBalance(), keys)

            val RECEIPT = KeyFactory.stringKey(ModelMessageCompanion.REPORT_RECEIPT, keys)

            val TRANSACTION = KeyFactory.stringKey(ModelMessageCompanion.REPORT_TRANSACTION, keys)
        }

        object CacheKeys {
            /**
             * BUILD holds a Long; PAYMENT is a string key.
             */
            val BUILD = KeyFactory.typedKey(ModelMessageCompanion.cacheBuild().toString(), keys, Long::class.java)

            val PAYMENT = KeyFactory.stringKey(ModelMessageCompanion.CACHE_PAYMENT, keys)
        }

        /**
         * THERMAL_WIDTH, HTML_WIDTH, HTML_HEIGHT and PREAMBLE hold Long values; QUEUE, TENDER,
         * ZONE and LAYOUT are string keys.
         */
        object PaymentKeys {
            val QUEUE = KeyFactory.stringKey(ModelMessageCompanion.paymentQueue(), keys)

            val TENDER = KeyFactory.stringKey(ModelMessageCompanion.PAYMENT_TENDER, keys)

            val ZONE = KeyFactory.stringKey(ModelMessageCompanion.PAYMENT_ZONE, keys)

            val THERMAL_WIDTH = KeyFactory.typedKey(ModelMessageCompanion.PAYMENT_THERMAL_WIDTH.toString(), keys, Long::class.java)

            val HTML_WIDTH = KeyFactory.typedKey(ModelMessageCompanion.PAYMENT_HTML_WIDTH.toString(), keys, Long::class.java)

            val HTML_HEIGHT = KeyFactory.typedKey(ModelMessageCompanion.PAYMENT_HTML_HEIGHT.toString(), keys, Long::class.java)

            val PREAMBLE = KeyFactory.typedKey(ModelMessageCompanion.PAYMENT_PREAMBLE.toString(), keys, Long::class.java)

            val LAYOUT = KeyFactory.stringKey(ModelMessageCompanion.PAYMENT_LAYOUT, keys)
        }

        /**
         * PageInfo.Keys aliases all seven entries, so reading PageInfo.Keys initializes this
         * object. The declared types here (four Int, three Boolean) fix the types of the page
         * fields.
         */
        object RetryKeys {
            val EXPIRE = KeyFactory.typedKey(ModelMessageCompanion.retryExpire().toString(), keys, Int::class.java)

            val LIMIT = KeyFactory.typedKey(ModelMessageCompanion.RETRY_LIMIT.toString(), keys, Int::class.java)

            val COUNT = KeyFactory.typedKey(ModelMessageCompanion.RETRY_COUNT.toString(), keys, Int::class.java)

            val ENABLED = KeyFactory.typedKey(ModelMessageCompanion.RETRY_ENABLED.toString(), keys, Boolean::class.java)

            val CONFIRM = KeyFactory.typedKey(ModelMessageCompanion.RETRY_CONFIRM.toString(), keys, Boolean::class.java)

            val SYNC = KeyFactory.typedKey(ModelMessageCompanion.RETRY_SYNC.toString(), keys, Boolean::class.java)

            /**
             * PORT is declared last but feeds PageInfo.Keys.CATEGORY, which is listed fourth
             * there.
             */
            val PORT = KeyFactory.typedKey(ModelMessageCompanion.RETRY_PORT.toString(), keys, Int::class.java)
        }

        /**
         * Both scan keys are string keys.
         */
        object ScanKeys {
            val SCANNER = KeyFactory.stringKey(ModelMessageCompanion.scanScanner(), keys)

            val OCR = KeyFactory.stringKey(ModelMessageCompanion.SCAN_OCR, keys)
        }

        object TokenKeys {
            /**
             * MONTH holds an IntArray; USER is a string key.
             */
            val MONTH = KeyFactory.typedKey(ModelMessageCompanion.tokenMonth().toString(), keys, IntArray::class.java)

            val USER = KeyFactory.stringKey(ModelMessageCompanion.TOKEN_USER, keys)
        }

        /**
         * COUNT, MIN, MAX and AMOUNT hold Double values, TIMESTAMP holds a Long, and REASON, PAN
         * and TOKEN are string keys.
         */
        object LimitKeys {
            val POLICY = KeyFactory.typedKey(ModelMessageCompanion.limitPolicy().toString(), keys, PersistableBundle::class.java)

            val REASON = KeyFactory.stringKey(ModelMessageCompanion.LIMIT_REASON, keys)

            val COUNT = KeyFactory.typedKey(ModelMessageCompanion.LIMIT_COUNT.toString(), keys, Double::class.java)

            val MIN = KeyFactory.typedKey(ModelMessageCompanion.LIMIT_MIN.toString(), keys, Double::class.java)

            val TIMESTAMP = KeyFactory.typedKey(ModelMessageCompanion.LIMIT_TIMESTAMP.toString(), keys, Long::class.java)

            val PAN = KeyFactory.stringKey(ModelMessageCompanion.LIMIT_PAN, keys)

            val MAX = KeyFactory.typedKey(ModelMessageCompanion.LIMIT_MAX.toString(), keys, Double::class.java)

            val AMOUNT = KeyFactory.typedKey(ModelMessageCompanion.LIMIT_AMOUNT.toString(), keys, Double::class.java)

            val TOKEN = KeyFactory.stringKey(ModelMessageCompanion.LIMIT_TOKEN, keys)
        }

        /**
         * Both login keys are string keys.
         */
        object LoginKeys {
            val TERMINAL = KeyFactory.stringKey(ModelMessageCompanion.loginTerminal(), keys)

            val STORE = KeyFactory.stringKey(ModelMessageCompanion.LOGIN_STORE, keys)
        }

        /**
         * Both auth keys are string keys.
         */
        object AuthKeys {
            val PASSWORD = KeyFactory.stringKey(ModelMessageCompanion.authPassword(), keys)

            val PAYMENT = KeyFactory.stringKey(ModelMessageCompanion.AUTH_PAYMENT, keys)
        }

        /**
         * Every key here holds a Boolean except BUILD and VERSION, which hold Long values.
         */
        object SecurityKeys {
            val DIRTY = KeyFactory.typedKey(ModelMessageCompanion.securityDirty().toString(), keys, Boolean::class.java)

            val RESET = KeyFactory.typedKey(ModelMessageCompanion.SECURITY_RESET.toString(), keys, Boolean::class.java)

            val COVERT = KeyFactory.typedKey(ModelMessageCompanion.SECURITY_COVERT.toString(), keys, Boolean::class.java)

            val DEBUG = KeyFactory.typedKey(ModelMessageCompanion.SECURITY_DEBUG.toString(), keys, Boolean::class.java)

            val MOCKING = KeyFactory.typedKey(ModelMessageCompanion.SECURITY_MOCKING.toString(), keys, Boolean::class.java)

            val POS_SIGN = KeyFactory.typedKey(ModelMessageCompanion.SECURITY_POS_SIGN.toString(), keys, Boolean::class.java)

            val BUILD = KeyFactory.typedKey(ModelMessageCompanion.SECURITY_BUILD.toString(), keys, Long::class.java)

            /**
             * Inside SecurityKeys the name VERSION means this key, not the registry's private
             * VERSION constant.
             */
            val VERSION = KeyFactory.typedKey(ModelMessageCompanion.SECURITY_VERSION.toString(), keys, Long::class.java)
        }

        /**
         * A mix of string, Boolean, Any and PersistableBundle keys; check each key's type before
         * writing a value.
         */
        object SyncKeys {
            val CONFIRMATION = KeyFactory.stringKey(ModelMessageCompanion.syncConfirmation(), keys)

            val TRANSACTION = KeyFactory.typedKey(ModelMessageCompanion.SYNC_TRANSACTION.toString(), keys, PersistableBundle::class.java)

            val SETTINGS = KeyFactory.typedKey(ModelMessageCompanion.SYNC_SETTINGS.toString(), keys, Any::class.java)

            val KERNEL = KeyFactory.stringKey(ModelMessageCompanion.SYNC_KERNEL, keys)

            val ACTIVE = KeyFactory.typedKey(ModelMessageCompanion.SYNC_ACTIVE.toString(), keys, Any::class.java)

            val UPDATE = KeyFactory.stringKey(ModelMessageCompanion.SYNC_UPDATE, keys)

            val EVENTS = KeyFactory.typedKey(ModelMessageCompanion.SYNC_EVENTS.toString(), keys, Boolean::class.java)

            val TICKETS = KeyFactory.stringKey(ModelMessageCompanion.SYNC_TICKETS, keys)

            val AV = KeyFactory.typedKey(ModelMessageCompanion.SYNC_AV.toString(), keys, PersistableBundle::class.java)

            val SETTLED = KeyFactory.typedKey(ModelMessageCompanion.SYNC_SETTLED.toString(), keys, PersistableBundle::class.java)

            val PAYMENT = KeyFactory.typedKey(ModelMessageCompanion.SYNC_PAYMENT.toString(), keys, PersistableBundle::class.java)
        }

        /**
         * Single key whose value is a ByteArray.
         */
        object CertificateKeys {
            val DATA = KeyFactory.typedKey(ModelMessageCompanion.certificateData().toString(), keys, ByteArray::class.java)
        }

        /**
         * DOWNLOAD is the only typed key (a PersistableBundle); the other three are string keys.
         */
        object UpdateKeys {
            val ERROR = KeyFactory.stringKey(ModelMessageCompanion.updateError(), keys)

            val CODE = KeyFactory.stringKey(ModelMessageCompanion.UPDATE_CODE, keys)

            val DOWNLOAD = KeyFactory.typedKey(ModelMessageCompanion.UPDATE_DOWNLOAD.toString(), keys, PersistableBundle::class.java)

            val SUCCESS = KeyFactory.stringKey(ModelMessageCompanion.UPDATE_SUCCESS, keys)
        }

        object ServerKeys {
            val CERTIFICATE = KeyFactory.stringKey(ModelMessageCompanion.serverCertificate(), keys)
        }

        /**
         * ANDROID is typed as Any; UI is a string key.
         */
        object ProfileKeys {
            val ANDROID = KeyFactory.typedKey(ModelMessageCompanion.profileAndroid().toString(), keys, Any::class.java)

            val UI = KeyFactory.stringKey(ModelMessageCompanion.PROFILE_UI, keys)
        }

        /**
         * CHANNELS holds an Int; USER and TERMINAL are string keys.
         */
        object SocketKeys {
            val CHANNELS = KeyFactory.typedKey(ModelMessageCompanion.socketChannels().toString(), keys, Int::class.java)

            val USER = KeyFactory.stringKey(ModelMessageCompanion.SOCKET_USER, keys)

            val TERMINAL = KeyFactory.stringKey(ModelMessageCompanion.SOCKET_TERMINAL, keys)
        }

        /**
         * PASSWORD, SIZE and LIMIT hold CharArray values and BUTTONS holds an IntArray; only
         * AVAILABLE holds a Boolean.
         */
        object PinKeys {
            val AVAILABLE = KeyFactory.typedKey(ModelMessageCompanion.pinAvailable().toString(), keys, Boolean::class.java)

            val PASSWORD = KeyFactory.typedKey(ModelMessageCompanion.PIN_PASSWORD.toString(), keys, CharArray::class.java)

            val BUTTONS = KeyFactory.typedKey(ModelMessageCompanion.PIN_BUTTONS.toString(), keys, IntArray::class.java)

            val SIZE = KeyFactory.typedKey(ModelMessageCompanion.PIN_SIZE.toString(), keys, CharArray::class.java)

            val LIMIT = KeyFactory.typedKey(ModelMessageCompanion.PIN_LIMIT.toString(), keys, CharArray::class.java)
        }

        /**
         * TIMESTAMP holds a Long and DATA holds a ByteArray; PRIMARY and SECONDARY are string
         * keys.
         */
        object LanguageKeys {
            val PRIMARY = KeyFactory.stringKey(ModelMessageCompanion.languagePrimary(), keys)

            val SECONDARY = KeyFactory.stringKey(ModelMessageCompanion.LANGUAGE_SECONDARY, keys)

            val TIMESTAMP = KeyFactory.typedKey(ModelMessageCompanion.LANGUAGE_TIMESTAMP.toString(), keys, Long::class.java)

            val DATA = KeyFactory.typedKey(ModelMessageCompanion.LANGUAGE_DATA.toString(), keys, ByteArray::class.java)
        }

        /**
         * CUT and FEED hold Boolean values, DENSITY an Int and FONTS a PersistableBundle; the
         * other twelve are string keys.
         */
        object PrinterKeys {
            val OPT = KeyFactory.stringKey(ModelMessageCompanion.printerOpt(), keys)

            val FONT = KeyFactory.stringKey(ModelMessageCompanion.PRINTER_FONT, keys)

            val FONTS = KeyFactory.typedKey(ModelMessageCompanion.PRINTER_FONTS.toString(), keys, PersistableBundle::class.java)

            val UNDERLINE = KeyFactory.stringKey(ModelMessageCompanion.PRINTER_UNDERLINE, keys)

            val SIZE = KeyFactory.stringKey(ModelMessageCompanion.PRINTER_SIZE, keys)

            val FORMAT = KeyFactory.stringKey(ModelMessageCompanion.PRINTER_FORMAT, keys)

            val FOOTER = KeyFactory.stringKey(ModelMessageCompanion.PRINTER_FOOTER, keys)

            val HEADER = KeyFactory.stringKey(ModelMessageCompanion.PRINTER_HEADER, keys)

            val LOGO = KeyFactory.stringKey(ModelMessageCompanion.PRINTER_LOGO, keys)

            val CURRENCY = KeyFactory.stringKey(ModelMessageCompanion.PRINTER_CURRENCY, keys)

            val CASHBACK = KeyFactory.stringKey(ModelMessageCompanion.PRINTER_CASHBACK, keys)

            val CUT = KeyFactory.typedKey(ModelMessageCompanion.PRINTER_CUT.toString(), keys, Boolean::class.java)

            val DENSITY = KeyFactory.typedKey(ModelMessageCompanion.PRINTER_DENSITY.toString(), keys, Int::class.java)

            val ALIGN = KeyFactory.stringKey(ModelMessageCompanion.PRINTER_ALIGN, keys)

            val BOLD = KeyFactory.stringKey(ModelMessageCompanion.PRINTER_BOLD, keys)

            val FEED = KeyFactory.typedKey(ModelMessageCompanion.PRINTER_FEED.toString(), keys, Boolean::class.java)
        }

        /**
         * All three user keys are string keys.
         */
        object UserKeys {
            val INDEX = KeyFactory.stringKey(ModelMessageCompanion.userIndex(), keys)

            val LOGIN = KeyFactory.stringKey(ModelMessageCompanion.USER_LOGIN, keys)

            val NAME = KeyFactory.stringKey(ModelMessageCompanion.USER_NAME, keys)
        }

        /**
         * BONUS, POINT and BLOCK hold Long values, COUNTRY an Int, ENABLED_PRINT a Boolean and
         * ENABLED_MOBILE a PersistableBundle.
         */
        object MerchantKeys {
            val ZIP = KeyFactory.stringKey(ModelMessageCompanion.merchantZip(), keys)

            val POST = KeyFactory.stringKey(ModelMessageCompanion.MERCHANT_POST, keys)

            val BONUS = KeyFactory.typedKey(ModelMessageCompanion.MERCHANT_BONUS.toString(), keys, Long::class.java)

            val POINT = KeyFactory.typedKey(ModelMessageCompanion.MERCHANT_POINT.toString(), keys, Long::class.java)

            val BLOCK = KeyFactory.typedKey(ModelMessageCompanion.MERCHANT_BLOCK.toString(), keys, Long::class.java)

            val COUNTRY = KeyFactory.typedKey(ModelMessageCompanion.MERCHANT_COUNTRY.toString(), keys, Int::class.java)

            val ENABLED_PRINT = KeyFactory.typedKey(ModelMessageCompanion.MERCHANT_ENABLED_PRINT.toString(), keys, Boolean::class.java)

            val ENABLED_MOBILE = KeyFactory.typedKey(ModelMessageCompanion.MERCHANT_ENABLED_MOBILE.toString(), keys, PersistableBundle::class.java)
        }

        /**
         * All four network keys are string keys.
         */
        object NetworkKeys {
            val TYPE = KeyFactory.stringKey(ModelMessageCompanion.networkType(), keys)

            val NAME = KeyFactory.stringKey(ModelMessageCompanion.NETWORK_NAME, keys)

            val PROXY = KeyFactory.stringKey(ModelMessageCompanion.NETWORK_PROXY, keys)

            val STATUS = KeyFactory.stringKey(ModelMessageCompanion.NETWORK_STATUS, keys)
        }

        /**
         * Read-only view of the key names registered in this namespace.
         */
        val keysView: Set<String>
            get() = Collections.unmodifiableSet(keys)
    }

    /**
     * The keys of a request identity bundle: the result chunk holds it under [DEFAULT_CONFIG_KEY], a
     * failure under LogKeys.ERROR. They are the ConfigKeys of the same type, in declaration order.
     */
    object RequestInfo {
        /**
         * Same object as SettingKeys.CONFIG, so code that uses either name reaches the same key.
         */
        val DEFAULT_CONFIG_KEY = SettingKeys.CONFIG

        /**
         * Each entry is the very ConfigKeys instance named on its right, not a copy. Field types
         * follow the source keys: CALLER, CALL_ID, THREAD and CHANNEL are string keys, CALL_CODE
         * and RETRY hold Int, VALID_UNTIL and TIMEOUT_MS hold Long, and PAGE holds a
         * PersistableBundle.
         */
        object Keys {
            val CALLER = SettingKeys.ConfigKeys.CURRENCY
            val CALL_CODE = SettingKeys.ConfigKeys.UUID
            val CALL_ID = SettingKeys.ConfigKeys.POS_NAME
            val THREAD = SettingKeys.ConfigKeys.POS_VERSION_NAME
            val VALID_UNTIL = SettingKeys.ConfigKeys.REFUNDS_ALLOWED
            val TIMEOUT_MS = SettingKeys.ConfigKeys.ROLES
            /**
             * RETRY comes from TERMINAL_NUMBER, which is declared before REFUNDS_ALLOWED in
             * ConfigKeys, yet it is listed after VALID_UNTIL and TIMEOUT_MS here.
             */
            val RETRY = SettingKeys.ConfigKeys.TERMINAL_NUMBER
            val CHANNEL = SettingKeys.ConfigKeys.TAX_ROUNDING
            val PAGE = SettingKeys.ConfigKeys.CARD_PAYMENT
        }
    }

    /**
     * The keys of the chunk bundle of a request identity: the StoreKeys.RetryKeys of the same type,
     * in declaration order.
     */
    object PageInfo {
        /**
         * SIZE, INDEX, TOTAL and CATEGORY hold Int values; LAST, MORE and VALID hold Boolean
         * values. Each is the same key object as its RetryKeys source.
         */
        object Keys {
            val SIZE = StoreKeys.RetryKeys.EXPIRE
            val INDEX = StoreKeys.RetryKeys.LIMIT
            val TOTAL = StoreKeys.RetryKeys.COUNT
            /**
             * CATEGORY comes from PORT, the last RetryKeys entry. LAST, MORE and VALID take the
             * three Boolean keys in their RetryKeys order.
             */
            val CATEGORY = StoreKeys.RetryKeys.PORT
            val LAST = StoreKeys.RetryKeys.ENABLED
            val MORE = StoreKeys.RetryKeys.CONFIRM
            val VALID = StoreKeys.RetryKeys.SYNC
        }
    }

    /**
     * Plain negative Int constants, separate from the key namespaces and from the registry.
     */
    object ErrorCodes {
        const val ERROR_1 = -10
        const val ERROR_2 = -20
        const val ERROR_3 = -30
        const val ERROR_4 = -40
        /**
         * ERROR_5 through ERROR_8 are the distinct values -100, -200, -700 and -900.
         */
        const val ERROR_5 = -100
        const val ERROR_6 = -200
        const val ERROR_7 = -700
        const val ERROR_8 = -900
        /**
         * ERROR_9 through ERROR_12 repeat the values of ERROR_1 through ERROR_4 (-10, -20, -30,
         * -40). A received -10 therefore equals both ERROR_1 and ERROR_9, and a when over these
         * constants takes whichever matching branch comes first.
         */
        const val ERROR_9 = -10
        const val ERROR_10 = -20
        const val ERROR_11 = -30
        const val ERROR_12 = -40
    }
}
