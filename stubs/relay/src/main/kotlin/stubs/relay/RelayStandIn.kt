// Stand-in for the relay server that the app reaches at BuildConfig.RELAY_BASE_URL (a server that
// can't be had here). Not part of the app: a small working replacement written from the app's
// client code, holding its state in memory and listening on this machine's loopback address.
// It speaks what the client speaks: HTTP device challenge and registration, the presence
// WebSocket (auth, FCM token, presence queries, channel offers, PING) and the channel WebSocket
// (OPEN, CHANNEL, READY, binary passthrough, close codes). The push service that would wake a
// device without a presence socket is not rebuilt: a test may play it through [onWake]; without
// it, such a target gets 4404.
package stubs.relay

import com.sun.jna.Library
import com.sun.jna.Native
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class RelayStandIn(
    /** How long an opened channel waits for its target to join before closing with 4408. */
    private val wakeTimeoutMs: Long = 60_000,
    /** How often a presence socket is sent PING. */
    private val pingIntervalMs: Long = 30_000,
) {
    private class Channel(val id: String, val from: String, val to: String, val initiator: DefaultWebSocketServerSession) {
        val receiver = CompletableDeferred<DefaultWebSocketServerSession>()
        val taken = AtomicBoolean(false)
    }

    private val presence = ConcurrentHashMap<String, DefaultWebSocketServerSession>()
    private val fcmTokens = ConcurrentHashMap<String, String>()
    private val deviceProofs = ConcurrentHashMap<String, ByteArray>()
    private val channels = ConcurrentHashMap<String, Channel>()
    private val pongs = ConcurrentHashMap<String, Int>()
    private val refusals = java.util.concurrent.atomic.AtomicInteger(0)
    private var server: EmbeddedServer<*, *>? = null

    /** Starts listening on 127.0.0.1 ([port] 0 picks a free one) and returns the port. */
    fun start(port: Int = 0): Int {
        val started = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                get("/v1/devices/challenge") {
                    val publicKey = call.request.queryParameters["publicKey"]
                    val key = publicKey?.let(::decodePublicKey)
                    if (key == null) {
                        call.respond(HttpStatusCode.BadRequest)
                        return@get
                    }
                    val proof = randomBytes()
                    deviceProofs[publicKey] = proof
                    val body = buildJsonObject { put("sealed", STD_B64.encodeToString(seal(proof, key))) }
                    call.respondText(body.toString(), ContentType.Application.Json)
                }
                post("/v1/devices") {
                    val body = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
                    val publicKey = body?.string("publicKey")
                    val token = body?.string("token")
                    val proof = body?.string("proof")?.let { runCatching { STD_B64_DECODER.decode(it) }.getOrNull() }
                    val expected = publicKey?.let { deviceProofs.remove(it) }
                    val key = publicKey?.let(::decodePublicKey)
                    if (refusals.getAndUpdate { maxOf(it - 1, 0) } > 0) {
                        call.respond(HttpStatusCode.ServiceUnavailable)
                        return@post
                    }
                    if (key == null || token == null || expected == null || proof == null || !proof.contentEquals(expected)) {
                        call.respond(HttpStatusCode.Unauthorized)
                        return@post
                    }
                    fcmTokens[fingerprint(key)] = token
                    call.respond(HttpStatusCode.NoContent)
                }
                webSocket("/v1/presence") { presenceSession() }
                webSocket("/v1/channel") {
                    val fingerprint = authenticate() ?: return@webSocket
                    val channelId = call.request.queryParameters["channelId"]
                    if (channelId == null) initiate(fingerprint) else join(fingerprint, channelId)
                }
            }
        }.start(wait = false)
        server = started
        return runBlocking { started.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        server?.stop(0, 1_000)
        server = null
    }

    /** The FCM token a device registered, by its fingerprint (over HTTP or its presence socket). */
    fun fcmTokenOf(fingerprint: String): String? = fcmTokens[fingerprint]

    /** Whether a device holds an authenticated presence socket now. */
    fun isOnline(fingerprint: String): Boolean = presence.containsKey(fingerprint)

    /** How many PONGs a device has answered on its presence sockets. */
    fun pongsFrom(fingerprint: String): Int = pongs[fingerprint] ?: 0

    /** Answers the next [count] device registrations with 503, as a relay under load would. */
    fun refuseRegistrations(count: Int) = refusals.set(count)

    /**
     * The push route to a device without a presence socket: called with its registered FCM token
     * and the data message `{type=wake, channelId, fromFingerprint}` that the relay would push.
     */
    @Volatile
    var onWake: (suspend (token: String, data: Map<String, String>) -> Unit)? = null

    /** Drops a device's presence socket, as a relay restart or a network loss would. */
    suspend fun disconnect(fingerprint: String) {
        presence.remove(fingerprint)?.close(CloseReason(CloseReason.Codes.GOING_AWAY, "dropped"))
    }

    private suspend fun DefaultWebSocketServerSession.presenceSession() {
        val fingerprint = authenticate() ?: return
        presence.put(fingerprint, this)?.close(CloseReason(CloseReason.Codes.NORMAL, "replaced"))
        val pinger = launch {
            while (true) {
                delay(pingIntervalMs)
                sendMessage("PING")
            }
        }
        try {
            for (frame in incoming) {
                val message = (frame as? Frame.Text)?.let { parse(it.readText()) } ?: continue
                when (message.string("type")) {
                    "REGISTER_FCM" -> message.string("token")?.let { fcmTokens[fingerprint] = it }
                    "PONG" -> pongs.merge(fingerprint, 1, Int::plus)
                    "QUERY_PRESENCE" -> {
                        val asked = runCatching { message["fingerprints"]!!.jsonArray.map { it.jsonPrimitive.content } }
                            .getOrDefault(emptyList())
                        sendMessage("PRESENCE_STATUS") {
                            put("online", JsonArray(asked.filter(presence::containsKey).map(::JsonPrimitive)))
                        }
                    }
                }
            }
        } finally {
            pinger.cancel()
            presence.remove(fingerprint, this)
        }
    }

    private suspend fun DefaultWebSocketServerSession.initiate(fingerprint: String) {
        val open = nextMessage()
        val target = open?.takeIf { it.string("type") == "OPEN" }?.string("toFingerprint")
        if (target == null) {
            close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "expected OPEN"))
            return
        }
        val targetPresence = presence[target]
        val wake = onWake
        val token = fcmTokens[target]
        if (targetPresence == null && (wake == null || token == null)) {
            close(CloseReason(PEER_OFFLINE, "PEER_OFFLINE"))
            return
        }
        val channel = Channel(UUID.randomUUID().toString(), fingerprint, target, this)
        channels[channel.id] = channel
        try {
            sendMessage("CHANNEL") { put("channelId", channel.id) }
            if (targetPresence != null) {
                targetPresence.sendMessage("OPEN_CHANNEL") {
                    put("channelId", channel.id)
                    put("fromFingerprint", fingerprint)
                }
            } else {
                wake!!(token!!, mapOf("type" to "wake", "channelId" to channel.id, "fromFingerprint" to fingerprint))
            }
            val receiver = withTimeoutOrNull(wakeTimeoutMs) { channel.receiver.await() }
            if (receiver == null) {
                close(CloseReason(WAKE_TIMEOUT, "WAKE_TIMEOUT"))
                return
            }
            sendMessage("READY")
            pipe(from = this, to = receiver)
        } finally {
            channels.remove(channel.id)
        }
    }

    private suspend fun DefaultWebSocketServerSession.join(fingerprint: String, channelId: String) {
        val channel = channels[channelId]
        when {
            channel == null -> close(CloseReason(PEER_OFFLINE, "PEER_OFFLINE"))
            channel.to != fingerprint -> close(CloseReason(AUTH, "AUTH"))
            !channel.taken.compareAndSet(false, true) -> close(CloseReason(CHANNEL_TAKEN, "CHANNEL_TAKEN"))
            else -> {
                sendMessage("READY")
                channel.receiver.complete(this)
                pipe(from = this, to = channel.initiator)
            }
        }
    }

    /** Forwards binary messages in order until a text frame, a close or the end of [from]. */
    private suspend fun pipe(from: DefaultWebSocketServerSession, to: DefaultWebSocketServerSession) {
        try {
            for (frame in from.incoming) {
                if (frame !is Frame.Binary) break
                to.send(Frame.Binary(true, frame.data))
            }
        } finally {
            runCatching { to.close(CloseReason(CloseReason.Codes.NORMAL, "peer closed")) }
            runCatching { from.close(CloseReason(CloseReason.Codes.NORMAL, "closed")) }
        }
    }

    /** AUTH, then a CHALLENGE holding a nonce sealed to the key, then the nonce back: AUTH_OK. */
    private suspend fun DefaultWebSocketServerSession.authenticate(): String? {
        val key = nextMessage()?.takeIf { it.string("type") == "AUTH" }?.string("publicKey")?.let(::decodePublicKey)
        if (key != null) {
            val nonce = randomBytes()
            sendMessage("CHALLENGE") { put("sealed", STD_B64.encodeToString(seal(nonce, key))) }
            val answer = nextMessage()?.takeIf { it.string("type") == "AUTH_RESPONSE" }?.string("token")
            val opened = answer?.let { runCatching { STD_B64_DECODER.decode(it) }.getOrNull() }
            if (opened != null && opened.contentEquals(nonce)) {
                sendMessage("AUTH_OK")
                return fingerprint(key)
            }
        }
        close(CloseReason(AUTH, "AUTH"))
        return null
    }

    private suspend fun DefaultWebSocketServerSession.nextMessage(): JsonObject? {
        val frame = incoming.receiveCatching().getOrNull() as? Frame.Text ?: return null
        return parse(frame.readText())
    }

    private suspend fun DefaultWebSocketServerSession.sendMessage(
        type: String,
        fields: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {},
    ) {
        send(Frame.Text(buildJsonObject { put("type", type); fields() }.toString()))
    }

    private fun parse(text: String): JsonObject? = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()

    private fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun decodePublicKey(text: String): ByteArray? =
        runCatching { URL_B64.decode(text) }.getOrNull()?.takeIf { it.size == KEY_BYTES }

    private fun randomBytes(): ByteArray = ByteArray(32).also(random::nextBytes)

    private fun seal(message: ByteArray, publicKey: ByteArray): ByteArray {
        val out = ByteArray(message.size + SEAL_OVERHEAD)
        check(sodium.crypto_box_seal(out, message, message.size.toLong(), publicKey) == 0) { "crypto_box_seal failed" }
        return out
    }

    @Suppress("FunctionName")
    private interface Sodium : Library {
        fun sodium_init(): Int
        fun crypto_box_seal(out: ByteArray, message: ByteArray, length: Long, publicKey: ByteArray): Int
    }

    companion object {
        const val AUTH: Short = 4401
        const val PEER_OFFLINE: Short = 4404
        const val WAKE_TIMEOUT: Short = 4408
        const val CHANNEL_TAKEN: Short = 4409
        private const val KEY_BYTES = 32
        private const val SEAL_OVERHEAD = 48
        private val URL_B64 = Base64.getUrlDecoder()
        private val STD_B64 = Base64.getEncoder()
        private val STD_B64_DECODER = Base64.getDecoder()
        private val random = SecureRandom()
        private val sodium: Sodium by lazy { Native.load("sodium", Sodium::class.java).also { it.sodium_init() } }

        /** SHA-256 of the raw public key, unpadded base64url: the app's fingerprint. */
        fun fingerprint(publicKey: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(publicKey))
    }
}

/** `mvn -pl stubs/relay exec:java [-Drelay.port=8787]`: runs the stand-in until stopped. */
fun main() {
    val port = RelayStandIn().start(System.getProperty("relay.port")?.toInt() ?: 8787)
    println("relay stand-in listening on http://127.0.0.1:$port")
    Thread.currentThread().join()
}
