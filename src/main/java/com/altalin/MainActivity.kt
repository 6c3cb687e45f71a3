package com.altalin

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.altalin.data.media.MediaScanScheduler
import com.altalin.data.sync.OriginalFetchScheduler
import com.altalin.data.sync.ReceiverScheduler
import com.altalin.data.sync.SyncScheduler
import com.altalin.pairing.InviteLinkCodec
import com.altalin.ui.AltaLinApp
import com.altalin.ui.onboarding.OnboardingScreen
import com.altalin.ui.onboarding.OnboardingStore
import com.altalin.ui.theme.AltaLinTheme
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    // Album id delivered through an intent extra. Cleared by `AltaLinApp`
    // once it has been consumed.
    private var deepLinkAlbumId by mutableStateOf<Long?>(null)

    // Invite link that came via a deep-link intent. Cleared by `AltaLinApp`
    // once it has been consumed.
    private var deepLinkInvite by mutableStateOf<String?>(null)

    // Set to true when an intent asks the app to jump to the Family tab.
    // Cleared by `AltaLinApp` once it has been consumed.
    private var openFamilyTab by mutableStateOf(false)

    // Populated when the user uses the system share sheet to push local media
    // into AltaLin. Cleared by `AltaLinApp` once it has been consumed.
    private var pendingSharedUris by mutableStateOf<List<Uri>?>(null)

    // True once the user finished the first-run onboarding and reached the
    // main app. The legacy "battery optimization asked" flag is also
    // consulted so installs that pre-date the onboarding screen don't get
    // the welcome screen retroactively.
    private var onboardingComplete by mutableStateOf(true)

    private val onboardingStore by lazy { OnboardingStore(this) }

    private val requestNotificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            // The user has just denied; a false rationale answer here means
            // the permission is permanently denied.
            if (!granted && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                showNotificationPermissionBlockedDialog()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate so the OS-level splash screen kicks
        // in during cold start.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Schedule the periodic background jobs on every launch.
        SyncScheduler.enqueuePeriodicSync(applicationContext)
        ReceiverScheduler.enqueuePeriodicStart(applicationContext)
        OriginalFetchScheduler.enqueuePeriodic(applicationContext)
        MediaScanScheduler.enqueuePeriodicScan(applicationContext)
        // This may also write the onboarding store, when the legacy flag is found.
        onboardingComplete = resolveOnboardingComplete()
        // On a first run the prompts are skipped here, and completeOnboarding does not request
        // them either. They come on a later launch once onboarding is stored.
        if (onboardingComplete) {
            maybeRequestNotificationPermission()
            maybeRequestBatteryOptimizationExemption()
        }
        // Only consume the launch intent on a fresh start; a recreated
        // activity keeps the intent it already processed.
        if (savedInstanceState == null) {
            // Each consumer reads a different part of the intent, so one intent may set several
            // pending values.
            consumeAlbumDeepLink(intent)
            consumeInviteDeepLink(intent)
            consumeOpenFamilyExtra(intent)
            consumeShareIntent(intent)
        }
        // onboardingComplete is Compose state, so completeOnboarding switches this content to
        // AltaLinApp without a restart.
        setContent {
            AltaLinTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Branded splash (`com.altalin.ui.splash.SplashScreen`)
                    // shows for 600 ms before switching to onboarding or the
                    // main app.
                    var showBrandedSplash by remember { mutableStateOf(true) }
                    // Unit makes this run once per entry into composition. The flag is held by
                    // remember, not saved state, so a recreated activity shows the splash again.
                    LaunchedEffect(Unit) {
                        delay(600)
                        showBrandedSplash = false
                    }
                    when {
                        // While the splash shows, deep-link fields keep their values and reach
                        // AltaLinApp once it appears.
                        showBrandedSplash -> com.altalin.ui.splash.SplashScreen()
                        onboardingComplete -> AltaLinApp(
                            deepLinkAlbumId = deepLinkAlbumId,
                            onDeepLinkAlbumConsumed = { deepLinkAlbumId = null },
                            deepLinkInvite = deepLinkInvite,
                            onDeepLinkInviteConsumed = { deepLinkInvite = null },
                            openFamilyTab = openFamilyTab,
                            onOpenFamilyTabConsumed = { openFamilyTab = false },
                            pendingSharedUris = pendingSharedUris,
                            onPendingSharedUrisConsumed = { pendingSharedUris = null },
                        )
                        else -> OnboardingScreen(onComplete = ::completeOnboarding)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent() the activity's `getIntent()` keeps returning
        // the old one.
        setIntent(intent)
        consumeAlbumDeepLink(intent)
        consumeInviteDeepLink(intent)
        consumeOpenFamilyExtra(intent)
        consumeShareIntent(intent)
    }

    private fun consumeAlbumDeepLink(intent: Intent) {
        // A missing extra yields -1, and any negative id is treated as no deep link. Id 0 is
        // accepted.
        val albumId = intent.getLongExtra(EXTRA_ALBUM_ID, -1L).takeIf { it >= 0L }
        // An intent without an album id leaves a still-pending value in place rather than clearing
        // it.
        if (albumId != null) deepLinkAlbumId = albumId
    }

    private fun consumeInviteDeepLink(intent: Intent) {
        // Intents with no data, or with data that is not an invite link, keep their data
        // untouched.
        val data = intent.data ?: return
        val link = data.toString()
        if (!InviteLinkCodec.looksLikeInviteUri(link)) return
        deepLinkInvite = link
        // Clear the data field so a configuration change re-creating the
        // activity doesn't replay the same invite link.
        intent.data = null
        // This keeps getIntent() returning the cleared copy. The data was nulled on the same
        // object.
        setIntent(intent)
    }

    private fun consumeOpenFamilyExtra(intent: Intent) {
        if (intent.getBooleanExtra(EXTRA_OPEN_FAMILY, false)) {
            openFamilyTab = true
        }
    }

    private fun consumeShareIntent(intent: Intent) {
        val uris = when (intent.action) {
            // ACTION_SEND without a stream extra gives an empty list, which leaves any pending
            // share as it was.
            Intent.ACTION_SEND -> listOfNotNull(getParcelableExtraCompat(intent, Intent.EXTRA_STREAM))
            Intent.ACTION_SEND_MULTIPLE -> getParcelableArrayListExtraCompat(intent, Intent.EXTRA_STREAM)
            else -> emptyList()
        }
        // An empty result never clears an earlier share that has not been consumed yet.
        if (uris.isNotEmpty()) {
            pendingSharedUris = uris
        }
    }

    /**
     * The typed overload exists only from API 33. Older releases need the deprecated untyped call.
     */
    @Suppress("DEPRECATION")
    private fun getParcelableExtraCompat(intent: Intent, name: String): android.net.Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(name, android.net.Uri::class.java)
        } else {
            intent.getParcelableExtra(name)
        }

    @Suppress("DEPRECATION")
    private fun getParcelableArrayListExtraCompat(intent: Intent, name: String): List<android.net.Uri> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(name, android.net.Uri::class.java)
        } else {
            // A missing extra comes back as null on both paths and becomes an empty list.
            intent.getParcelableArrayListExtra(name)
        }.orEmpty()

    private fun resolveOnboardingComplete(): Boolean {
        if (onboardingStore.isComplete()) return true
        // Pre-onboarding-aware installs already saw system prompts; treat
        // them as onboarded so we don't pop a welcome screen retroactively.
        val legacyPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only the key's presence is checked, not its value.
        if (legacyPrefs.contains(KEY_BATTERY_OPTIMIZATION_ASKED)) {
            onboardingStore.markComplete()
            return true
        }
        return false
    }

    private fun completeOnboarding() {
        onboardingStore.markComplete()
        // Keep the legacy key's presence in step with the onboarding state; its false value
        // leaves the battery prompt still to be asked.
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_BATTERY_OPTIMIZATION_ASKED, false).apply()
        onboardingComplete = true
    }

    private fun maybeRequestNotificationPermission() {
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so there is nothing to
        // ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Fires the system battery-optimization exemption prompt at most once
    // per install, unless the app is already exempt.
    private fun maybeRequestBatteryOptimizationExemption() {
        val powerManager = getSystemService(PowerManager::class.java)!!
        // An already exempt app returns without writing the flag.
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) return
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_BATTERY_OPTIMIZATION_ASKED, false)) return
        // The flag is written before the settings screen opens, so backing out of the prompt still
        // counts as asked and it is not shown again. Its presence also marks the install as
        // onboarded in resolveOnboardingComplete.
        prefs.edit().putBoolean(KEY_BATTERY_OPTIMIZATION_ASKED, true).apply()
        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:$packageName"),
        )
        startActivity(intent)
    }

    private fun showNotificationPermissionBlockedDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.notification_permission_blocked_title))
            .setMessage(getString(R.string.notification_permission_blocked_message))
            .setPositiveButton(getString(R.string.notification_permission_open_settings)) { _, _ ->
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                startActivity(intent)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    companion object {
        const val EXTRA_ALBUM_ID = "com.altalin.extra.ALBUM_ID"
        const val EXTRA_OPEN_FAMILY = "com.altalin.extra.OPEN_FAMILY"

        // Latch so the battery-optimization exemption prompt is shown at
        // most once; also marks installs that pre-date onboarding.
        private const val PREFS_NAME = "altalin_main_activity"
        /**
         * The key is read by presence in resolveOnboardingComplete and by value in
         * maybeRequestBatteryOptimizationExemption.
         */
        private const val KEY_BATTERY_OPTIMIZATION_ASKED = "battery_optimization_asked"
    }
}
