package com.altalin.ui.family

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.altalin.R
import com.altalin.crypto.Fingerprint
import com.altalin.testing.LaunchedApp
import com.altalin.testing.TestDevice
import com.altalin.testing.pairingRepository
import java.time.Instant
import kotlin.random.Random

/* Reading and driving the Family tab of a launched app, as a user reads and taps it. */

internal fun LaunchedApp.string(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)

internal fun LaunchedApp.plural(id: Int, count: Int): String =
    compose.activity.resources.getQuantityString(id, count, count)

internal fun LaunchedApp.has(matcher: SemanticsMatcher): Boolean =
    compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

internal fun LaunchedApp.shows(text: String, substring: Boolean = false): Boolean =
    compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** A row showing all of [texts]. */
internal fun row(vararg texts: String): SemanticsMatcher = texts.map { hasText(it) }.reduce(SemanticsMatcher::and)

/** Whether a node matching [matcher] is on the screen, once the Family list is scrolled to it. */
internal fun LaunchedApp.reveal(matcher: SemanticsMatcher): Boolean {
    if (has(matcher)) return true
    val list = hasScrollToIndexAction()
    if (!has(list)) return false
    return runCatching { compose.onAllNodes(list).onFirst().performScrollToNode(matcher) }.isSuccess && has(matcher)
}

/** Waits (the app's clock running) until [text] is on the screen, scrolling the list to it. */
internal fun LaunchedApp.waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) {
    runCatching { compose.waitUntil(timeoutMs) { shows(text, substring) || reveal(hasText(text, substring)) } }
        .onFailure { throw AssertionError("\"$text\" not shown within $timeoutMs ms; on screen: ${screenTexts()}", it) }
}

/** Waits until a row showing all of [texts] is on the screen. */
internal fun LaunchedApp.waitForRow(vararg texts: String, timeoutMs: Long = 30_000) {
    runCatching { compose.waitUntil(timeoutMs) { reveal(row(*texts)) } }
        .onFailure { throw AssertionError("no row ${texts.toList()} within $timeoutMs ms; on screen: ${screenTexts()}", it) }
}

/** Every text on the screen, its dialogs and sheets included. */
internal fun LaunchedApp.screenTexts(): List<String> =
    compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

internal fun LaunchedApp.waitUntilGone(text: String, timeoutMs: Long = 30_000) {
    runCatching { compose.waitUntil(timeoutMs) { !shows(text) } }
        .onFailure { throw AssertionError("\"$text\" still shown after $timeoutMs ms; on screen: ${screenTexts()}", it) }
}

/**
 * The clickable node (a row, a button) that shows [text], in the open dialog when there is one;
 * else the text itself, which a finger pressing it presses through to what holds it (the extended
 * FAB keeps its label out of its own node).
 */
internal fun LaunchedApp.tappable(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    waitFor(text, substring)
    val clickable = hasText(text, substring) and hasClickAction()
    val inDialog = clickable and hasAnyAncestor(isDialog())
    return when {
        has(inDialog) -> compose.onAllNodes(inDialog).onFirst()
        has(clickable) -> compose.onAllNodes(clickable).onFirst()
        else -> compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).onFirst()
    }
}

/** Taps [text]: a clickable node through its click action, which the FAB floating above the list can't take. */
internal fun LaunchedApp.tap(text: String, substring: Boolean = false) {
    val node = tappable(text, substring)
    if (node.fetchSemanticsNode().config.contains(SemanticsActions.OnClick)) node.performSemanticsAction(SemanticsActions.OnClick)
    else node.performClick()
}

/** Opens the Family tab from the bottom bar and waits for its screen. */
internal fun LaunchedApp.openFamilyTab() {
    tap(string(R.string.nav_family_label))
    waitFor(string(R.string.account_edit_profile_title))
}

/** A member of [groupId] on this phone as pairing records one, last seen at [seenAt] (null: never). */
internal suspend fun TestDevice.member(name: String, groupId: Long, seenAt: Instant?): Long {
    val key = Random.nextBytes(32)
    val id = pairingRepository.saveVerifiedPeer(name, key, Fingerprint.of(key), groupId)
    if (seenAt != null) db.peerDao().touchLastSeen(id, seenAt)
    return id
}
