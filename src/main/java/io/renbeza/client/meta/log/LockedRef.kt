package io.renbeza.client.meta.log

/**
 * A shared [value]; updates that read it first synchronize on [lock].
 */
class LockedRef<T>(@Volatile var value: T) {

    val lock = Any()

    override fun toString(): String = value.toString()

}
