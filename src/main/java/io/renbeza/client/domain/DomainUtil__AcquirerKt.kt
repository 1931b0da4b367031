/*
 * Destructuring operators for Acquirer and PaymentProcessor. Through JvmMultifileClass they join
 * the sibling files in the single Java class DomainUtil.
 */
@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

/**
 * Acquirer destructures in the order processor, name, terminal id, store id, id.
 */
operator fun Acquirer.component1() = processor

operator fun PaymentProcessor.component1() = this.name

operator fun Acquirer.component2() = name

operator fun PaymentProcessor.component2() = this.unknown

inline operator fun Acquirer.component3() = acquirerTerminalId

inline operator fun Acquirer.component4() = acquirerStoreId

operator fun Acquirer.component5() = id
