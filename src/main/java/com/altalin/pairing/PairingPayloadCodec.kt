package com.altalin.pairing

import java.util.Base64

/**
 * Encodes/decodes [PairingPayload] to/from a compact pipe-delimited
 * string suitable for embedding in a QR code.
 *
 * Format: `v|pub|token|host|port|name` where every field is a Base64url
 * string (URL-safe alphabet, no padding) except `v` (decimal int),
 * `host` (plain string, may be empty) and `port` (decimal int, may be 0).
 */
object PairingPayloadCodec {
    const val VERSION: Int = 2

    private const val DELIMITER = "|"
    private const val FIELD_COUNT = 6

    /**
     * The URL decoder also accepts unpadded input, so strings from this encoder decode back
     * without re-adding "=".
     */
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    fun encode(payload: PairingPayload): String {
        return listOf(
            payload.version.toString(),
            encoder.encodeToString(payload.publicKey),
            encoder.encodeToString(payload.token),
            payload.host ?: "",
            (payload.port ?: 0).toString(),
            encoder.encodeToString(payload.displayName.toByteArray(Charsets.UTF_8)),
        ).joinToString(DELIMITER)
    }

    /**
     * Parses [raw] into a [PairingPayload]. Throws [PairingPayloadException]
     * on shape/version mismatch or bad fields.
     */
    fun decode(raw: String): PairingPayload {
        // This is a literal split, not a regex. Base64url output never contains "|", so only a
        // host holding the delimiter can change the part count, and such a payload is rejected as
        // the wrong shape.
        val parts = raw.split(DELIMITER)
        if (parts.size != FIELD_COUNT) {
            throw PairingPayloadException("Expected $FIELD_COUNT fields, got ${parts.size}")
        }
        val version = parts[0].toIntOrNull()
            ?: throw PairingPayloadException("Bad version: ${parts[0]}")
        // Only the exact current version is accepted; older and newer payloads are both refused.
        if (version != VERSION) {
            throw PairingPayloadException("Unsupported pairing version: $version")
        }

        val publicKey = decodeBase64(parts[1], "publicKey")
        val token = decodeBase64(parts[2], "token")
        val rawHost = parts[3]
        val rawPort = parts[4].toIntOrNull()
            ?: throw PairingPayloadException("Bad port: ${parts[4]}")
        // The LAN address is only kept when both host and port are usable.
        val hasLan = rawHost.isNotBlank() && rawPort in 1..65535
        val host = if (hasLan) rawHost else null
        val port = if (hasLan) rawPort else null
        // The name is carried as Base64 bytes, so any "|" in it cannot split fields; it is read
        // back as UTF-8.
        val displayName = String(decodeBase64(parts[5], "displayName"), Charsets.UTF_8)

        return PairingPayload(
            version = version,
            publicKey = publicKey,
            token = token,
            host = host,
            port = port,
            displayName = displayName,
        )
    }

    @Throws(PairingPayloadException::class)
    private fun decodeBase64(value: String, field: String): ByteArray =
        try {
            decoder.decode(value)
        } catch (e: IllegalArgumentException) {
            throw PairingPayloadException("Bad Base64 in $field")
        }
}
