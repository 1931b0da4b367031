package io.renbeza.client.meta.protocol

/**
 * A protocol a message is written in: its data [format] and [version]. Protocols order by format,
 * then by version.
 */
data class Protocol(val version: Int, val format: Int) : Comparable<Protocol> {

    override fun compareTo(other: Protocol): Int =
        compareValuesBy(this, other, Protocol::format, Protocol::version)

    override fun toString(): String = "$format.$version"

}

typealias ProtocolVersion = Protocol
