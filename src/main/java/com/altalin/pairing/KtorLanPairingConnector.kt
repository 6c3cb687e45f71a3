/*
 * Opens TCP connections for LAN pairing on the IO dispatcher, using a single selector kept for the
 * connector's life. The connect attempt is bounded by the caller's timeout. A timeout or any other
 * failure returns null instead of throwing, so callers only need to check for a missing channel.
 */
package com.altalin.pairing

import com.altalin.diagnostics.DiagnosticsLog
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * [LanPairingConnector] that establishes a real Ktor TCP socket.
 *
 * One [SelectorManager] is created with the connector and shared for its
 * lifetime. Connecting runs on [Dispatchers.IO].
 */
@Singleton
class KtorLanPairingConnector @Inject constructor() : LanPairingConnector {

    private val selector = SelectorManager(Dispatchers.IO)

    override suspend fun connect(host: String, port: Int, timeoutMs: Long): FrameChannel? =
        withContext(Dispatchers.IO) {
            try {
                val socket = withTimeout(timeoutMs) {
                    aSocket(selector).tcp().connect(InetSocketAddress(host, port))
                }
                KtorFrameChannel(socket)
            } catch (e: TimeoutCancellationException) {
                null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Refused, unreachable or unresolved connections are logged with the target
                // address and end up as null.
                DiagnosticsLog.w(TAG, "LAN pairing connect to $host:$port failed: ${e.message}")
                null
            }
        }

    private companion object {
        const val TAG = "KtorLanPairingConnector"
    }
}
