package com.altalin.ui.start

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import com.altalin.testing.LaunchedApp
import com.altalin.ui.LaunchApp

/** Reading and driving the launched app's screen, as the start tests do. */
internal fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** Waits up to 10 s for [condition]; on a time-out the failure lists the texts on screen. */
internal fun LaunchedApp.await(what: String, condition: () -> Boolean) {
    try {
        compose.waitUntil(10_000, condition)
    } catch (e: Throwable) {
        throw AssertionError("$what; on screen: ${LaunchApp.screenTexts(compose)}", e)
    }
}

internal fun LaunchedApp.waitFor(text: String) = await(text) { compose.shows(text) }

internal fun LaunchedApp.tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

/** Delivers [intent] to the running activity, as the system does for a singleTop launch. */
internal fun LaunchedApp.deliver(intent: Intent) {
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)
    compose.waitForIdle()
}
