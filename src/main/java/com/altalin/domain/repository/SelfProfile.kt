package com.altalin.domain.repository

/** Our own identity surface — display name + avatar. */
data class SelfProfile(val displayName: String, val avatarId: String?)
