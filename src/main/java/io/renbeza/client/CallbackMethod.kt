package io.renbeza.client

/**
 * Marks an interface whose single method is called back by the SDK on a handled thread.
 */
interface CallbackMethod
