package com.altalin.data.relay

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText

/**
 * Reads the next incoming frame and returns its text. Returns null when the channel is closed or
 * the frame is not a text frame.
 */
internal suspend fun DefaultClientWebSocketSession.nextTextMessage(): String? =
    when (val frame = incoming.receiveCatching().getOrNull()) {
        is Frame.Text -> frame.readText()
        else -> null
    }

/** Closes the session and ignores any failure while doing so. */
internal suspend fun DefaultClientWebSocketSession.closeQuietly() {
    // runCatching also catches CancellationException, so cancellation during close is swallowed
    // too rather than rethrown.
    runCatching { close() }
}
