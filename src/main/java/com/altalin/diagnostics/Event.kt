package com.altalin.diagnostics

// One lifecycle event of a service, encoded as "TYPE|service|atMs".
data class Event(
    val type: EventType,
    val service: String,
    val atMs: Long,
) {
    fun encode(): String = listOf(type.name, service, atMs.toString())
        .joinToString(FIELD_SEPARATOR)

    companion object {
        private const val FIELD_SEPARATOR = "|"

        // Returns null for entries that don't have the expected shape.
        fun decodeOrNull(raw: String): Event? {
            // A service name containing "|" splits into extra parts, so such an event decodes to
            // null.
            val parts = raw.split(FIELD_SEPARATOR)
            if (parts.size != 3) return null
            // The type must match an enum name exactly, including case.
            val type = runCatching { EventType.valueOf(parts[0]) }.getOrNull() ?: return null
            val at = parts[2].toLongOrNull() ?: return null
            return Event(type, parts[1], at)
        }
    }
}
