package com.altalin.pairing

/**
 * Hook fired after a new family member has joined.
 */
fun interface FamilyJoinNotifier {
    /**
     * As a fun interface, a lambda can supply this single callback.
     */
    fun onMemberJoined(displayName: String)
}
