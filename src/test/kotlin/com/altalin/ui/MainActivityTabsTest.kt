package com.altalin.ui

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.altalin.MainActivity
import com.altalin.R
import com.altalin.testing.AppTestRunner
import com.altalin.ui.onboarding.OnboardingStore
import com.altalin.ui.tour.AppTourStore
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The app's start: past the splash, MainActivity shows the shell, and each tab opens its screen. */
@RunWith(AppTestRunner::class)
@OptIn(ExperimentalComposeUiApi::class)
class MainActivityTabsTest {

    @Test
    fun bottomBarOpensEachTab() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A returning user: onboarding and the first-run tour are behind them.
        OnboardingStore(app).markComplete()
        AppTourStore(app).markComplete()
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView

        assertShows(root, app.getString(R.string.gallery_empty_message))
        tap(root, app.getString(R.string.nav_albums_label))
        assertShows(root, app.getString(R.string.albums_empty_message))
        tap(root, app.getString(R.string.nav_family_label))
        assertShows(root, app.getString(R.string.family_empty_message))
        tap(root, app.getString(R.string.nav_gallery_label))
        assertShows(root, app.getString(R.string.gallery_empty_message))
    }

    private fun composeRoots(view: View): List<RootForTest> =
        (if (view is RootForTest) listOf(view) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) } else emptyList())

    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { tree(it) }

    private fun nodes(root: View) = composeRoots(root).flatMap { tree(it.semanticsOwner.rootSemanticsNode) }

    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** Runs frames (Robolectric draws none, so layout is asked for) until [text] shows, for up to 10 s. */
    private fun assertShows(root: View, text: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline && nodes(root).none { text in texts(it) }) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            composeRoots(root).forEach { it.measureAndLayoutForTest() }
            Thread.sleep(20)
        }
        assertTrue("$text not in ${nodes(root).flatMap { texts(it) }}", nodes(root).any { text in texts(it) })
    }

    private fun tap(root: View, label: String) {
        val item = nodes(root).first { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null && tree(node).any { label in texts(it) }
        }
        item.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
