package io.renbeza.client.meta.dispatch

/**
 * Marks an action the SDK launches itself: its failures are logged rather than raised to the
 * caller.
 */
interface InternalAction
