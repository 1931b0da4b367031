/*
 * Destructuring operators for Aid and AcquirerAid in the shared DomainUtil facade. A processor
 * property reads through the acquirer terminal.
 */
@file:JvmMultifileClass
@file:JvmName("DomainUtil")

package io.renbeza.client.domain

operator fun Aid.component1() = aid

operator fun AcquirerAid.component1() = this.aid

operator fun Aid.component2() = name

operator fun AcquirerAid.component2() = this.priority

operator fun Aid.component3() = scheme

inline operator fun AcquirerAid.component3() = this.acquirerTerminal

inline operator fun AcquirerAid.component4() = configurability

/**
 * Shortcut for acquirerTerminal.processor.
 */
inline val AcquirerAid.processor
    get() = acquirerTerminal.processor
