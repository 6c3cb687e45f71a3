/*
 * Sends each Analytics event to Firebase Analytics. Every public method pairs its arguments with
 * fixed parameter keys and hands them to the private log helper, which packs them into a Bundle
 * and logs it under a fixed event name. The Firebase instance is fetched once from the application
 * context and kept for the singleton's lifetime.
 */
package com.altalin.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Firebase Analytics implementation of [Analytics]. Wraps [FirebaseAnalytics] so the rest of the app
 * depends on the [Analytics] interface only.
 */
@Singleton
class FirebaseAnalyticsLogger @Inject constructor(
    @ApplicationContext context: Context,
) : Analytics {

    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    override fun logOnboardingStarted() {
        log(EVENT_ONBOARDING_STARTED)
    }

    override fun logOnboardingPermissionResult(permission: OnboardingPermission, granted: Boolean) {
        log(
            EVENT_ONBOARDING_PERMISSION_RESULT,
            PARAM_PERMISSION to permission.paramValue,
            PARAM_GRANTED to granted,
        )
    }

    override fun logOnboardingCompleted(skipped: Boolean) {
        log(EVENT_ONBOARDING_COMPLETED, PARAM_SKIPPED to skipped)
    }

    override fun logPairingStarted(method: PairingMethod) {
        log(EVENT_PAIRING_STARTED, PARAM_METHOD to method.paramValue)
    }

    /**
     * errorType is passed even when null, and log drops it, so a pairing without an error type
     * records only method and success.
     */
    override fun logPairingCompleted(method: PairingMethod, success: Boolean, errorType: String?) {
        log(
            EVENT_PAIRING_COMPLETED,
            PARAM_METHOD to method.paramValue,
            PARAM_SUCCESS to success,
            PARAM_ERROR_TYPE to errorType,
        )
    }

    override fun logInviteCreated() {
        log(EVENT_INVITE_CREATED)
    }

    override fun logInviteShared() {
        log(EVENT_INVITE_SHARED)
    }

    override fun logAlbumCreated() {
        log(EVENT_ALBUM_CREATED)
    }

    override fun logPhotosAddedToAlbum(count: Int) {
        // A count of zero or less sends no event at all. A positive count is widened to Long
        // because log accepts no Int.
        if (count <= 0) return
        log(EVENT_PHOTOS_ADDED_TO_ALBUM, PARAM_COUNT to count.toLong())
    }

    override fun logMediaViewed() {
        log(EVENT_MEDIA_VIEWED)
    }

    private fun log(name: String, vararg params: Pair<String, Any?>) {
        val bundle = Bundle()
        for ((key, value) in params) {
            // Only three value types are accepted: String and Long go in as they are, a Boolean
            // becomes the string "true" or "false", and any other type, such as an Int, makes
            // error throw IllegalStateException before anything is logged.
            when (value) {
                null -> Unit // skip nullable params that have no value
                is String -> bundle.putString(key, value)
                is Boolean -> bundle.putString(key, value.toString())
                is Long -> bundle.putLong(key, value)
                else -> error("Unsupported analytics param type for $key: $value")
            }
        }
        // The bundle may be empty, as for onboarding_started, and the event is still logged.
        firebaseAnalytics.logEvent(name, bundle)
    }

    /**
     * These strings are the names Firebase records, so renaming one changes what future events are
     * logged under.
     */
    private companion object {
        const val EVENT_ONBOARDING_STARTED = "onboarding_started"
        const val EVENT_ONBOARDING_PERMISSION_RESULT = "onboarding_permission_result"
        const val EVENT_ONBOARDING_COMPLETED = "onboarding_completed"
        const val EVENT_PAIRING_STARTED = "pairing_started"
        const val EVENT_PAIRING_COMPLETED = "pairing_completed"
        const val EVENT_INVITE_CREATED = "invite_created"
        const val EVENT_INVITE_SHARED = "invite_shared"
        const val EVENT_ALBUM_CREATED = "album_created"
        const val EVENT_PHOTOS_ADDED_TO_ALBUM = "photos_added_to_album"
        const val EVENT_MEDIA_VIEWED = "media_viewed"

        const val PARAM_PERMISSION = "permission"
        const val PARAM_GRANTED = "granted"
        const val PARAM_SKIPPED = "skipped"
        const val PARAM_METHOD = "method"
        const val PARAM_SUCCESS = "success"
        const val PARAM_ERROR_TYPE = "error_type"
        const val PARAM_COUNT = "count"
    }
}
