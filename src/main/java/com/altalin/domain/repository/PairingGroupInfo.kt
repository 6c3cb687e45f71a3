package com.altalin.domain.repository

/** A group's sync key and name as carried in a pairing payload. */
data class PairingGroupInfo(val syncKey: String, val name: String)
