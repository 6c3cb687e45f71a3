/*
 * Runs first-run onboarding as a horizontal pager whose page list is built once from whether
 * notification permission and battery exemption still need asking. A single advance lambda either
 * scrolls to the next page or, on the last page, calls onComplete. Both activity-result launchers
 * and every Not now button call it, so any answer to a system dialog moves the pager forward. The
 * primary button chooses its request from the page's OnboardingAsk. Swiping is disabled, and a dot
 * row under the pager tracks the current page.
 */
package com.altalin.ui.onboarding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.altalin.R
import kotlinx.coroutines.launch

/**
 * The first-run pager over [onboardingPages]. Each page's button asks for what the page is about
 * (photos, notifications, battery exemption) and then moves on; pages that ask can be passed with
 * "Not now". Skip, or leaving the last page, calls [onComplete].
 */
@Composable
fun OnboardingScreen(onComplete: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the page list fixed for this composition, so granting something mid-flow does
    // not change the page count or shift indices. Notifications are asked only from API 33, where
    // POST_NOTIFICATIONS is a runtime permission. askBattery uses != true, so a missing
    // PowerManager (null) also counts as needing the ask.
    val pages = remember {
        onboardingPages(
            askNotifications = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !isGranted(context, Manifest.permission.POST_NOTIFICATIONS),
            askBattery = context.getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(context.packageName) != true,
        )
    }
    // The count comes from the remembered list, so it stays constant while the pager runs.
    val pagerState = rememberPagerState { pages.size }
    val scope = rememberCoroutineScope()
    // From the last index or beyond, advance finishes onboarding instead of scrolling; otherwise
    // it animates one page forward in the composition's scope. For example, with 4 pages, page 3
    // calls onComplete while page 1 scrolls to 2.
    val advance: () -> Unit = {
        if (pagerState.currentPage >= pages.lastIndex) {
            onComplete()
        } else {
            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
        }
    }
    // Whatever the user answers, the pager moves on.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { advance() }
    // The settings result is ignored too, so the pager advances however the battery screen is
    // left.
    val batteryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { advance() }

    // Maps each ask to one action: NONE just advances, MEDIA and NOTIFICATIONS go through the
    // permission launcher, and BATTERY opens the system exemption request.
    val onPrimary: (OnboardingPage) -> Unit = { page ->
        when (page.ask) {
            OnboardingAsk.NONE -> advance()
            // Image access is READ_MEDIA_IMAGES from API 33 and READ_EXTERNAL_STORAGE before it,
            // and one permission is requested either way.
            OnboardingAsk.MEDIA -> permissionLauncher.launch(
                arrayOf(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Manifest.permission.READ_MEDIA_IMAGES
                    } else {
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                ),
            )
            OnboardingAsk.NOTIFICATIONS -> permissionLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            OnboardingAsk.BATTERY -> {
                // The package URI names this app as the one the system dialog should exempt from
                // battery optimisation.
                val intent = Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${context.packageName}"),
                )
                batteryLauncher.launch(intent)
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End) {
            // Skip calls onComplete directly, so any asks on later pages are never shown.
            TextButton(onClick = onComplete) { Text(stringResource(R.string.onboarding_skip)) }
        }
        // Pages change only through the buttons, so every ask is seen.
        HorizontalPager(
            state = pagerState,
            userScrollEnabled = false,
            modifier = Modifier.weight(1f),
        ) { index ->
            val page = pages[index]
            // Each page gets its own callbacks: the primary button runs that page's ask, while Not
            // now advances without requesting anything.
            OnboardingPageContent(
                page = page,
                isLast = index == pages.lastIndex,
                onPrimary = { onPrimary(page) },
                onNotNow = advance,
            )
        }
        // The indicator reads pagerState.currentPage, so it follows the animated scroll started by
        // advance.
        PageIndicator(count = pages.size, current = pagerState.currentPage)
    }
}

/**
 * Lays out one page centred and at most 420dp wide: illustration, title, body and primary action.
 * Pages that ask something also get a Not now button, whose label changes on the last page.
 */
@Composable
private fun OnboardingPageContent(
    page: OnboardingPage,
    isLast: Boolean,
    onPrimary: () -> Unit,
    onNotNow: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.widthIn(max = 420.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The illustration fills 78% of the column width at a 3:2 ratio, scaled to fit without
            // cropping, and has no content description.
            Image(
                painter = painterResource(page.illustration),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(0.78f).aspectRatio(1.5f),
                contentScale = ContentScale.Fit,
            )
            Text(
                stringResource(page.titleRes),
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )
            Text(
                stringResource(page.bodyRes),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Button(onClick = onPrimary, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(page.actionLabelRes))
            }
            // Pages with ask NONE get no second button, so apart from Skip their primary button is
            // the only way forward.
            if (page.ask != OnboardingAsk.NONE) {
                TextButton(onClick = onNotNow) {
                    Text(
                        stringResource(
                            if (isLast) R.string.onboarding_not_now_start_anyway else R.string.action_not_now,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Draws one 8dp dot per page, centred with 8dp gaps; only the dot whose index equals current uses
 * the primary colour.
 */
@Composable
private fun PageIndicator(count: Int, current: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
    ) {
        repeat(count) { index ->
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(
                        color = if (index == current) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.outlineVariant
                        },
                        shape = CircleShape,
                    ),
            )
        }
    }
}

/**
 * True only when the permission is granted at the moment of the call.
 */
private fun isGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
