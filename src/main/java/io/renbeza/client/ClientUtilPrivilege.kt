@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

/** Privilege name. */
public operator fun Privilege.component1(): String = name

/** Whether the privilege is unknown. */
public operator fun Privilege.component2(): Boolean = unknown
