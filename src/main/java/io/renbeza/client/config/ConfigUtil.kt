/*
 * Builds and adjusts StoreReference values. Factory functions tag a store id, acquirer id, partner
 * id or Store with its StoreReferenceType. Extension helpers switch the nullable flag or read the
 * reference only when its type matches. Component operators allow destructuring into reference,
 * type and nullable. The file also fixes the config failure code range.
 */
@file:JvmName("ConfigUtil")
@file:JvmMultifileClass

package io.renbeza.client.config

import io.renbeza.client.domain.Store

fun storeIdReferenceOf(storeId: Long, nullable: Boolean = true): StoreReference<Long> {
    return StoreReference.of(storeId, StoreReferenceType.STORE_ID, nullable)
}

fun acquirerStoreIdReferenceOf(acquirerStoreId: String, nullable: Boolean = true): StoreReference<String> {
    return StoreReference.of(acquirerStoreId, StoreReferenceType.ACQUIRER_STORE_ID, nullable)
}

fun partnerStoreIdReferenceOf(partnerStoreId: String, nullable: Boolean = true): StoreReference<String> {
    return StoreReference.of(partnerStoreId, StoreReferenceType.PARTNER_ID, nullable)
}

fun storeReferenceOf(store: Store): StoreReference<Store> {
    return StoreReference.of(store, StoreReferenceType.STORE)
}

fun Store?.toStoreReference(): StoreReference<Store>? {
    return when (this) {
        null -> null
        else -> storeReferenceOf(this)
    }
}

fun <T : Any?> StoreReference<T>?.nonNullable(): StoreReference<T>? {
    return when (this) {
        null -> this
        else -> when {
            // Switching the flag goes back through StoreReference.of with the same reference and
            // type. An already non-nullable reference is returned as is.
            nullable -> StoreReference.of(reference as Any, type, false)
            else -> this
        }
    }
}

fun <T : Any?> StoreReference<T>?.nullable(): StoreReference<T>? {
    return when (this) {
        null -> this
        else -> when {
            nullable -> this
            else -> StoreReference.of(reference as Any, type, true)
        }
    }
}

/**
 * Returns null both for a null receiver and for a type mismatch. For example, a STORE_ID reference
 * queried with PARTNER_ID gives null.
 */
fun <T : Any?> StoreReference<T>?.reference(type: StoreReferenceType): T? {
    return when {
        this == null -> null
        this.type == type -> reference
        else -> null
    }
}

operator fun <T> StoreReference<T>.component1(): T = reference

operator fun StoreReference<*>.component2(): StoreReferenceType = type

operator fun StoreReference<*>.component3(): Boolean = nullable

/**
 * Every ConfigFailures code falls inside this range, from LOGIN_INVALID_CREDENTIALS at 2000 up to
 * CONFIGURATION_EXPIRED at 2960.
 */
const val CONFIG_FAILURE_CODE_MIN = 2000

const val CONFIG_FAILURE_CODE_MAX = 2999
