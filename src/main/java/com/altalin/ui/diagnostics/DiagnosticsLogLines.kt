package com.altalin.ui.diagnostics

/**
 * The tag of a log line, or `null` if it has none. The third space-separated
 * field of a tagged line has the shape `L/tag: ...`, with a one-character level
 * before the slash. Lines that are empty or start with whitespace have no tag.
 */
fun logLineTag(line: String): String? {
    if (line.isEmpty() || line.first().isWhitespace()) return null
    // Split off the first two fields; whatever follows has the shape "L/tag: ...".
    val rest = line.split(' ', limit = 3).getOrNull(2) ?: return null
    val slash = rest.indexOf('/')
    // The level must be exactly one character. For example, in "10:01 12 W/Net: timeout", rest is
    // "W/Net: timeout" and the slash is at 1.
    if (slash != 1) return null
    val colon = rest.indexOf(':', startIndex = slash)
    // An empty tag, as in "W/: x", or a line with no colon gives null.
    if (colon <= slash + 1) return null
    return rest.substring(slash + 1, colon).takeIf { it.isNotBlank() }
}

/** Distinct, sorted tags appearing in [lines] (per [logLineTag]). */
fun logTags(lines: List<String>): List<String> =
    lines.mapNotNull { logLineTag(it) }.distinct().sorted()

/**
 * Keep only the lines belonging to [tag]. A tagged line sets the filter decision,
 * and untagged lines inherit the previous line's decision.
 * `null` [tag] means "All" → returns [lines] unchanged.
 */
fun filterLogLines(lines: List<String>, tag: String?): List<String> {
    if (tag == null) return lines
    val out = ArrayList<String>()
    // Untagged lines before the first tagged line are dropped, because no decision has been set
    // yet.
    var keeping = false
    for (line in lines) {
        val t = logLineTag(line)
        if (t != null) keeping = t == tag
        if (keeping) out.add(line)
    }
    return out
}
