/*
 * Declares the contract for recording onboarding, pairing, invite, album and media-viewing events,
 * with each method taking only the typed values its event carries.
 */
package com.altalin.analytics

interface Analytics {
    fun logOnboardingStarted()
    fun logOnboardingPermissionResult(permission: OnboardingPermission, granted: Boolean)
    fun logOnboardingCompleted(skipped: Boolean)
    fun logPairingStarted(method: PairingMethod)
    fun logPairingCompleted(method: PairingMethod, success: Boolean, errorType: String? = null)
    fun logInviteCreated()
    fun logInviteShared()
    fun logAlbumCreated()
    fun logPhotosAddedToAlbum(count: Int)
    fun logMediaViewed()
}
