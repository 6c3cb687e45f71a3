/*
 * Serves the LAN side of a pairing session. It waits for one incoming connection on the server
 * socket, runs the shower handshake over it as framed messages, and offers the outcome to the
 * shared result that the relay leg also completes. Errors are only logged, so the session keeps
 * waiting on the relay.
 */
package com.altalin.pairing

import io.ktor.network.sockets.ServerSocket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred

/**
 * The LAN leg of [PairingServiceImpl.startShowing]: accept one connection,
 * run the shower-side handshake, complete the result. Failures are
 * swallowed (logged) — the relay leg is live and may still win.
 */
internal class LanAcceptJob(
    private val impl: PairingServiceImpl,
    private val token: ByteArray?,
    private val selfDisplayName: String,
    private val groupId: Long?,
    private val serverSocket: ServerSocket,
    private val logInfo: (String) -> Unit,
    private val logWarn: (String, Throwable?) -> Unit,
    private val result: CompletableDeferred<PairingOutcome>,
) {
    suspend fun runLanHandshake() {
        try {
            // Suspends until a peer connects, and only one connection is accepted per job.
            val socket = serverSocket.accept()
            logInfo("startShowing: LAN accept succeeded, starting handshake")
            val channel = KtorFrameChannel(socket)
            try {
                val outcome = impl.runShowerHandshake(
                    transport = FramedTransport(channel),
                    issuedToken = token!!,
                    selfDisplayName = selfDisplayName,
                    groupId = groupId,
                    logInfo = logInfo,
                    logWarn = logWarn,
                )
                logInfo("startShowing: LAN handshake outcome=$outcome")
                // The complete call is ignored if the relay leg already finished, so the first
                // outcome wins.
                result.complete(outcome)
            } finally {
                runCatching { channel.close() }
            }
        } catch (ce: CancellationException) {
            // Rethrown so that cancelling the job, as the await's cleanup does, ends it quietly
            // instead of being logged as a failure.
            throw ce
        } catch (e: Exception) {
            logWarn("startShowing: LAN accept/handshake failed (relay path still live)", e)
        }
    }
}
