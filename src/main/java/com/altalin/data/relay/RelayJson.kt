package com.altalin.data.relay

import kotlinx.serialization.json.Json

/** Shared (de)serializer for the JSON control frames. Lenient on unknown keys so a
 * newer relay can add fields without breaking an older client. */
object RelayJson {
    private val json = Json {
        classDiscriminator = "type"
        ignoreUnknownKeys = true
        // With defaults off, a RelayError whose message is null is written without a message key.
        encodeDefaults = false
    }

    fun encode(message: RelayMessage): String =
        json.encodeToString(RelayMessage.serializer(), message)

    fun decode(text: String): RelayMessage =
        json.decodeFromString(RelayMessage.serializer(), text)

    /**
     * Any decode failure, including an unknown type value, yields null instead of throwing.
     */
    fun decodeOrNull(text: String): RelayMessage? = runCatching { decode(text) }.getOrNull()
}
