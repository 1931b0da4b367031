/*
 * The single entry point for building a codec: each call returns a new DefaultMessageCodec built
 * from the given arguments.
 */
package io.renbeza.client.meta.message

import io.renbeza.client.meta.protocol.CodecOptions
import io.renbeza.client.meta.protocol.MessageCodec
import io.renbeza.client.meta.protocol.Protocol

object MessageFactory {

    fun create(version: Int = 1, name: String, options: CodecOptions, protocols: Set<Protocol>? = null): MessageCodec {
        return DefaultMessageCodec(version, name, options, protocols)
    }

}
