package com.altalin.data.relay

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes

/**
 * [BinaryChannel] over a real Ktor WebSocket session: send/receive of binary
 * frames. Thin delegation to the session.
 */
class KtorWebSocketBinaryChannel(
    private val session: DefaultClientWebSocketSession,
) : BinaryChannel {

    override suspend fun sendBinary(bytes: ByteArray) {
        // fin = true: each payload goes out as one unfragmented frame.
        session.send(Frame.Binary(true, bytes))
    }

    /**
     * receiveCatching turns a closed incoming channel into null instead of throwing; a text frame
     * also ends the stream here.
     */
    override suspend fun receiveBinary(): ByteArray? =
        when (val frame = session.incoming.receiveCatching().getOrNull()) {
            is Frame.Binary -> frame.readBytes()
            else -> null // CLOSE / PING / channel closed → stream end
        }

    override suspend fun close() {
        runCatching { session.close() }
    }
}
