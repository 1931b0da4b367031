@file:JvmMultifileClass
@file:JvmName("TransactionUtil")

package io.renbeza.client.transaction

/** @suppress */
const val TRANSACTION_FAILURE_CODE_MAX = 1999

/** @suppress */
const val TRANSACTION_FAILURE_CODE_MIN = 1000
