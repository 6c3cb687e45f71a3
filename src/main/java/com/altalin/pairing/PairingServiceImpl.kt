/*
 * Runs both sides of device pairing. The showing side creates a random token and, when a local
 * IPv4 address exists, binds a LAN server socket. It encodes the token, its public key and the
 * optional host and port as QR text. A relay-registered handler and a LAN accept job then race to
 * complete one shared CompletableDeferred, which AwaitHandshakeWithTimeout awaits. The scanning
 * side decodes the QR, tries a direct LAN connection when host and port are present, otherwise
 * opens a relay channel keyed by the shower's key fingerprint, and runs the scanner handshake;
 * invites use only the relay. Each handshake runner maps thrown exceptions to PairingError values.
 */
package com.altalin.pairing

import com.goterl.lazysodium.LazySodium
import com.altalin.crypto.Fingerprint
import com.altalin.crypto.IdentityKeyManager
import com.altalin.data.repository.DefaultGroupResolver
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.domain.repository.GroupRepository
import com.altalin.domain.repository.PairingRepository
import com.altalin.domain.transfer.ChannelOpener
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A single instance owns the selector and scope below, and every pairing session started through
 * it shares them.
 */
@Singleton
class PairingServiceImpl @Inject constructor(
    internal val identity: IdentityKeyManager,
    internal val handshake: PairingHandshake,
    internal val repository: PairingRepository,
    private val lanAddress: LanAddressProvider,
    private val sodium: LazySodium,
    @Named("relay") internal val relayChannelOpener: ChannelOpener,
    internal val registry: PairingSessionRegistry,
    private val presence: RelayPresenceController,
    private val lanConnector: LanPairingConnector,
    internal val persister: VerifiedPeerPersister,
    internal val groupRepository: GroupRepository,
    internal val defaultGroupResolver: DefaultGroupResolver,
) : PairingService {

    private val selector = SelectorManager(Dispatchers.IO)
    /**
     * Because of the SupervisorJob, a failing LAN or await job does not cancel sibling jobs or
     * later sessions. These jobs are not tied to the caller's coroutine, so ShowerHandle.onCancel
     * has to stop them explicitly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override suspend fun startShowing(selfDisplayName: String, groupId: Long?): ShowerHandle =
        startShowingTraced(selfDisplayName, groupId)

    internal suspend fun startShowingTraced(
        selfDisplayName: String,
        groupId: Long? = null,
        logInfo: (String) -> Unit = DEFAULT_LOG_INFO,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN,
    ): ShowerHandle {
        // The same token goes to both the relay handler and the LAN job, so whichever path the
        // scanner reaches runs the shower handshake with it.
        val token = sodium.randomBytesBuf(PairingHandshake.TOKEN_BYTES)
        val hostIpv4 = lanAddress.currentIpv4()
        // With no IPv4 address no socket is bound, and a bind failure becomes null through
        // runCatching. In either case the payload carries no host or port, and only the relay path
        // can complete the handshake.
        val serverSocket = if (hostIpv4 != null) {
            runCatching {
                // Port 0 lets the OS choose a free port, which is read back from localAddress on
                // the next line.
                aSocket(selector).tcp().bind(InetSocketAddress("0.0.0.0", 0))
            }.getOrNull()
        } else null
        val port = serverSocket?.let { (it.localAddress as InetSocketAddress).port }
        val payload = PairingPayload(
            version = PairingPayloadCodec.VERSION,
            publicKey = identity.publicKey(),
            token = token,
            host = if (serverSocket != null) hostIpv4 else null,
            port = port,
            displayName = selfDisplayName,
        )
        logInfo("startShowing: lanHost=$hostIpv4 lanPort=$port")
        presence.ensureStarted()
        // Fire-and-forget: startShowing does not block on relay reachability.
        scope.launch { presence.awaitOnline(PRESENCE_AWAIT_MS) }
        // Completed by whichever path (relay or LAN) finishes the shower handshake first.
        val result = CompletableDeferred<PairingOutcome>()
        val showerHandler: suspend (PairingTransport) -> PairingOutcome =
            ShowerHandshakeHandler(this, token, selfDisplayName, groupId, logInfo, logWarn, result)::invoke
        // When register returns false, the handler was not registered. onCancel then skips
        // registry.clear for it.
        val registered = registry.register(showerHandler)
        val lanJob: Job? = if (serverSocket != null) {
            scope.launch {
                LanAcceptJob(this@PairingServiceImpl, token, selfDisplayName, groupId, serverSocket, logInfo, logWarn, result)
                    .runLanHandshake()
            }
        } else null
        // The Deferred built here is exposed as ShowerHandle.result, and its outcome is whatever
        // the awaiter returns.
        val resultJob = scope.async {
            AwaitHandshakeWithTimeout(this@PairingServiceImpl, registered, showerHandler, result, lanJob, serverSocket, logWarn)
                .await()
        }
        return ShowerHandle(
            qrText = PairingPayloadCodec.encode(payload),
            payload = payload,
            result = resultJob,
            onCancel = {
                resultJob.cancel()
                if (registered) registry.clear(showerHandler)
                lanJob?.cancel()
                runCatching { serverSocket?.close() }
                Unit
            },
        )
    }

    override suspend fun pairByScanning(selfDisplayName: String, rawQr: String): PairingOutcome =
        pairByScanningTraced(selfDisplayName, rawQr)

    internal suspend fun pairByScanningTraced(
        selfDisplayName: String,
        rawQr: String,
        logInfo: (String) -> Unit = DEFAULT_LOG_INFO,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN,
    ): PairingOutcome {
        val payload = try {
            // A decode exception whose message contains "version" in any case maps to VERSION; for
            // example, "unsupported Version 3" gives VERSION. Any other message, or a null
            // message, gives MALFORMED_CODE.
            PairingPayloadCodec.decode(rawQr)
        } catch (t: PairingPayloadException) {
            logWarn("pairByScanning: QR decode failed: ${t.message}", t)
            return PairingOutcome.Failure(
                if (t.message?.contains("version", ignoreCase = true) == true) {
                    PairingError.VERSION
                } else {
                    PairingError.MALFORMED_CODE
                },
            )
        }
        // LAN shortcut: if the payload carries host + port, try a direct LAN
        // handshake first. If the connect fails, fall through to the relay path.
        val lanHost = payload.host
        val lanPort = payload.port
        if (lanHost != null && lanPort != null) {
            // Returns null when no connection is made within CONNECT_TIMEOUT_MS (10,000 ms). Only
            // that null result leads to the relay fallback.
            val lanChannel = lanConnector.connect(lanHost, lanPort, CONNECT_TIMEOUT_MS)
            if (lanChannel != null) {
                logInfo("pairByScanning: LAN connect to $lanHost:$lanPort succeeded, starting handshake")
                val framed = FramedTransport(lanChannel)
                // Once the LAN channel is open, its handshake outcome is returned as it is, even
                // on failure, with no retry over the relay. The channel is closed in every case.
                return try {
                    runScannerHandshake(framed, payload, selfDisplayName, logInfo, logWarn)
                } finally {
                    runCatching { lanChannel.close() }
                }
            } else {
                logWarn("pairByScanning: LAN connect to $lanHost:$lanPort failed, falling back to relay", null)
            }
        }
        // The fingerprint of the shower's public key from the QR identifies which relay channel to
        // open.
        val fp = Fingerprint.of(payload.publicKey)
        val channel = withContext(Dispatchers.IO) { openRelayChannel(fp) }
        if (channel == null) {
            logWarn("pairByScanning: relay channel open failed for fp=$fp", null)
            // A relay channel that fails to open is reported as NETWORK, not as an exception.
            return PairingOutcome.Failure(PairingError.NETWORK)
        }
        logInfo("pairByScanning: relay channel open succeeded for fp=$fp, starting handshake")
        val framed = FramedTransport(channel)
        return try {
            runScannerHandshake(framed, payload, selfDisplayName, logInfo, logWarn)
        } finally {
            runCatching { channel.close() }
        }
    }

    override suspend fun joinByInvite(selfDisplayName: String, payload: PairingPayload): PairingOutcome =
        joinByInviteTraced(selfDisplayName, payload)

    internal suspend fun joinByInviteTraced(
        selfDisplayName: String,
        payload: PairingPayload,
        logInfo: (String) -> Unit = DEFAULT_LOG_INFO,
        logWarn: (String, Throwable?) -> Unit = DEFAULT_LOG_WARN,
    ): PairingOutcome {
        // Invites skip the LAN shortcut and go straight to the relay.
        val fp = Fingerprint.of(payload.publicKey)
        // On null, the run block logs and returns from joinByInviteTraced itself, so the lines
        // below always have a channel.
        val channel = withContext(Dispatchers.IO) { openRelayChannel(fp) }
            ?: run {
                logWarn("joinByInvite: relay channel open failed for fp=$fp", null)
                return PairingOutcome.Failure(PairingError.NETWORK)
            }
        logInfo("joinByInvite: relay channel open succeeded for fp=$fp, starting handshake")
        val framed = FramedTransport(channel)
        return try {
            // Invites use a 90,000 ms limit instead of the default 120,000 ms SESSION_TTL_MS.
            runScannerHandshake(framed, payload, selfDisplayName, logInfo, logWarn, INVITE_JOIN_TIMEOUT_MS)
        } finally {
            runCatching { channel.close() }
        }
    }

    /**
     * Runs the scanner handshake on the IO dispatcher. A timeout becomes TIMEOUT, a handshake
     * rejection AUTH, an IOException NETWORK, and any other Exception UNKNOWN.
     */
    private suspend fun runScannerHandshake(
        transport: PairingTransport,
        payload: PairingPayload,
        selfDisplayName: String,
        logInfo: (String) -> Unit,
        logWarn: (String, Throwable?) -> Unit,
        timeoutMillis: Long = SESSION_TTL_MS,
    ): PairingOutcome = try {
        val out = withContext(Dispatchers.IO) {
            runScannerHandshakeWithTimeout(
                transport = transport,
                payload = payload,
                selfDisplayName = selfDisplayName,
                timeoutMs = timeoutMillis,
            )
        }
        logInfo("runScannerHandshake: succeeded, outcome=$out")
        out
    } catch (timeout: TimeoutCancellationException) {
        logWarn("runScannerHandshake: timed out after ${timeoutMillis}ms", null)
        PairingOutcome.Failure(PairingError.TIMEOUT)
    } catch (cancelled: CancellationException) {
        // Rethrowing keeps real coroutine cancellation propagating instead of turning it into a
        // Failure result.
        throw cancelled
    } catch (rejected: PairingHandshakeException) {
        logWarn("runScannerHandshake: handshake rejected: ${rejected.message}", rejected)
        PairingOutcome.Failure(PairingError.AUTH)
    } catch (io: IOException) {
        logWarn("runScannerHandshake: transport failed: ${io.message}", io)
        PairingOutcome.Failure(PairingError.NETWORK)
    } catch (t: Exception) {
        DiagnosticsLog.e(TAG, "runScannerHandshake: unexpected failure", t)
        PairingOutcome.Failure(PairingError.UNKNOWN)
    }

    /**
     * Called by the shower's relay and LAN paths with the token issued in startShowingTraced. It
     * has no timeout branch, so a TimeoutCancellationException raised inside is rethrown as a
     * cancellation.
     */
    internal suspend fun runShowerHandshake(
        transport: PairingTransport,
        issuedToken: ByteArray,
        selfDisplayName: String,
        groupId: Long?,
        logInfo: (String) -> Unit,
        logWarn: (String, Throwable?) -> Unit,
    ): PairingOutcome = try {
        val out = withContext(Dispatchers.IO) {
            runShowerHandshakeBody(groupId, transport, selfDisplayName, issuedToken)
        }
        logInfo("runShowerHandshake: succeeded, outcome=$out")
        out
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (rejected: PairingHandshakeException) {
        logWarn("runShowerHandshake: handshake rejected: ${rejected.message}", rejected)
        PairingOutcome.Failure(PairingError.AUTH)
    } catch (io: IOException) {
        logWarn("runShowerHandshake: transport failed: ${io.message}", io)
        PairingOutcome.Failure(PairingError.NETWORK)
    } catch (t: Exception) {
        DiagnosticsLog.e(TAG, "runShowerHandshake: unexpected failure", t)
        PairingOutcome.Failure(PairingError.UNKNOWN)
    }

    /**
     * Timeouts are in milliseconds. A scanner handshake defaults to SESSION_TTL_MS unless the
     * caller passes another limit, as the invite path does.
     */
    private companion object {
        const val CONNECT_TIMEOUT_MS = 10_000L
        /** Wall-clock backstop for the recipient side of the invite path. */
        const val INVITE_JOIN_TIMEOUT_MS = 90_000L
        const val PRESENCE_AWAIT_MS = 8_000L
        /** Outer cap for a shower session and for a scanner-side handshake. */
        const val SESSION_TTL_MS = 120_000L
        private const val TAG = "AltaLinPairing"

        /**
         * These are the default loggers, writing to DiagnosticsLog under TAG. The Traced entry
         * points accept other loggers in their place.
         */
        val DEFAULT_LOG_INFO: (String) -> Unit = { message -> DiagnosticsLog.i(TAG, message) }
        val DEFAULT_LOG_WARN: (String, Throwable?) -> Unit = { message, cause -> DiagnosticsLog.w(TAG, message, cause) }
    }
}
