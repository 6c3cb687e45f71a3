package com.altalin.ui.debug

import androidx.test.core.app.ApplicationProvider
import com.altalin.diagnostics.DiagnosticsLog
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode

/* Driving the debug and diagnostics screens of the launched app. */

fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Family tab, then a tap on the version footer (a link in debug builds). */
fun ComposeTestRule.openDebug() {
    waitFor("Family")
    onNodeWithText("Family").performClick()
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Version", substring = true))
    onNodeWithText("Version", substring = true).performClick()
    waitFor("Relay presence")
}

/** Scrolls the screen's own list (not a list nested in it) to [matcher]. */
fun ComposeTestRule.scrollTo(matcher: SemanticsMatcher) =
    onNode(hasScrollToNodeAction() and hasAnyAncestor(hasScrollToNodeAction()).not()).performScrollToNode(matcher)

/** Scrolls the screen to [matcher], waiting for the state to bring it. */
fun ComposeTestRule.show(matcher: SemanticsMatcher) =
    waitUntil(30_000) { runCatching { scrollTo(matcher) }.isSuccess }

/** Every text on screen, in order. */
fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** The text right after [key] (a key-value row, or a worker's state after its label). */
fun ComposeTestRule.valueOf(key: String): String? =
    texts().let { all -> all.getOrNull(all.indexOf(key) + 1)?.takeIf { key in all } }

/**
 * DiagnosticsLog is one per process and keeps the files of the first application that installed
 * it, as a phone's process keeps its one files dir; here each test's application has new ones.
 */
fun logToThisApp() {
    DiagnosticsLog::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
    DiagnosticsLog.install(ApplicationProvider.getApplicationContext())
}
