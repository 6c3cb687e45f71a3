/*
 * Proves to the relay that this device holds its identity key pair and registers its push token in
 * two HTTP steps. The identity public key goes out as a query parameter to fetch a sealed
 * challenge. The challenge is opened locally with both identity keys, and the opened bytes come
 * back as a proof in a JSON POST alongside the same key string and the token. Every failure
 * becomes a false return; only thrown exceptions other than cancellation reach the warning
 * callback.
 */
package com.altalin.data.relay

import com.altalin.crypto.IdentityKeyManager
import com.altalin.crypto.SealedBoxOpener
import com.altalin.diagnostics.DiagnosticsLog
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.serialization.json.Json

/**
 * Registers this device with the relay: fetches a sealed challenge for the identity
 * public key, opens it with the identity key pair, and posts the resulting proof
 * together with the FCM token.
 */
class RelayDeviceRegistrar @Inject constructor(
    private val httpClient: HttpClient,
    private val config: RelayConfig,
    private val identity: IdentityKeyManager,
    private val sealedBoxOpener: SealedBoxOpener,
) {
    /**
     * Run registration end-to-end. Returns true on a success status from the relay's
     * register endpoint, false on any other outcome. Exceptions other than cancellation
     * are reported via [logWarn].
     */
    suspend fun register(
        fcmToken: String,
        logWarn: (message: String, cause: Throwable) -> Unit = DEFAULT_LOG_WARN,
    ): Boolean { return try {
        val publicKey = identity.publicKey()
        val privateKey = identity.privateKey()
        // The URL-safe alphabet without padding keeps the key usable in a query string, and the
        // register body reuses this exact string so both requests name the same key.
        val publicKeyB64 = URL_B64.encodeToString(publicKey)

        val challenge: HttpResponse = httpClient.get(config.deviceChallengeUrl) {
            parameter("publicKey", publicKeyB64)
        }
        // Returning here exits register directly with false, so a failed challenge status is not
        // logged.
        if (!challenge.status.isSuccess()) {
            return false
        }
        // Extra response fields are ignored, but a body that fails to parse throws and is reported
        // through the catch below.
        val sealedField = json
            .decodeFromString(DeviceChallengeResponse.serializer(), challenge.bodyAsText())
            .sealed
        if (sealedField.isEmpty()) {
            return false
        }
        // The sealed field uses the standard alphabet; invalid Base64 becomes null and a silent
        // false instead of a logged exception.
        val sealed = runCatching { STD_B64_DECODER.decode(sealedField) }.getOrNull() ?: return false

        val proof = sealedBoxOpener.open(sealed, publicKey, privateKey) ?: return false

        // The proof is re-encoded with the standard padded alphabet, unlike the URL-safe public
        // key.
        val body = json.encodeToString(
            DeviceRegisterRequest.serializer(),
            DeviceRegisterRequest(
                publicKey = publicKeyB64,
                token = fcmToken,
                proof = STD_B64_ENCODER.encodeToString(proof),
            ),
        )
        val register = httpClient.post(config.devicesUrl) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        register.status.isSuccess()
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        logWarn("register threw: ${cause::class.simpleName}: ${cause.message}", cause)
        false
    } }

    private companion object {
        const val TAG = "RelayDeviceRegistrar"
        val URL_B64: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
        val STD_B64_ENCODER: Base64.Encoder = Base64.getEncoder()
        val STD_B64_DECODER: Base64.Decoder = Base64.getDecoder()
        val json = Json { ignoreUnknownKeys = true }
        val DEFAULT_LOG_WARN: (String, Throwable) -> Unit = { message, cause ->
            DiagnosticsLog.w(TAG, message, cause)
        }
    }
}
