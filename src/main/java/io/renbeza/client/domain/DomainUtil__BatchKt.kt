/*
 * batchTypeOf overloads for Char, Int and String all delegate to BatchType.Types.of. Batch
 * destructures as number, type, date, currency, amount, tips, surcharges.
 */
@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

/**
 * @see [BatchType.Types.of]
 */
fun batchTypeOf(type: Char) = BatchType.Types.of(type)

/**
 * The Int overload is deprecated in favour of the Char overload.
 */
@Deprecated("Use Char instead") fun batchTypeOf(type: Int) = BatchType.Types.of(type)

/**
 * @see [BatchType.Types.of]
 */
fun batchTypeOf(type: String?) = BatchType.Types.of(type)

operator fun Batch.component1() = batchNumber

operator fun Batch.component2() = batchType

operator fun Batch.component3() = date

operator fun Batch.component4() = currency

operator fun Batch.component5() = amount

operator fun Batch.component6() = tips

operator fun Batch.component7() = surcharges
