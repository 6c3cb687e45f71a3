/*
 * Exposes a Ktor TCP socket as a FrameChannel. Its read and write channels are opened once, when
 * the object is built. Each write is flushed before it returns. Each read suspends until the whole
 * buffer is filled.
 */
package com.altalin.pairing

import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.readFully
import io.ktor.utils.io.writeFully

/**
 * Adapts a Ktor [Socket] to the transport-agnostic [FrameChannel] the pairing
 * state machines drive.
 */
class KtorFrameChannel(
    private val socket: Socket,
) : FrameChannel {

    private val readChannel = socket.openReadChannel()
    private val writeChannel = socket.openWriteChannel(autoFlush = true)

    override suspend fun writeFully(bytes: ByteArray) {
        writeChannel.writeFully(bytes, 0, bytes.size)
        writeChannel.flush()
    }

    override suspend fun readFully(dst: ByteArray) {
        readChannel.readFully(dst, 0, dst.size)
    }

    override suspend fun close() {
        socket.close()
    }
}
