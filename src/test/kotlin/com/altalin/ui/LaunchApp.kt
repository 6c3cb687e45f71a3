package com.altalin.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.altalin.MainActivity
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import com.altalin.testing.putOnPhone
import com.altalin.testing.startRelay
import com.altalin.testing.stopRelay
import com.altalin.testing.stopRelayPresence
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.relay.RelayStandIn

/**
 * Launches the app as a phone does and records what it shows after the splash: the real
 * application and MainActivity from the manifest, the device stand-ins registered by AppTestRunner,
 * the relay stand-in running in-process. Run with (all properties optional):
 *
 *     mvn -B test -pl stubs/relay,app -am -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Dlaunch.albumId=1 -Dlaunch.invite='https://links.example/i#…' -Dlaunch.openFamily=true \
 *       -Dlaunch.share=/path/a.jpg,/path/b.jpg -Dlaunch.onboarded=true -Dlaunch.tourDone=true \
 *       -Dlaunch.out=target/launch
 *
 * With no property it is a first launch on a fresh install. It writes `screen.png` and `texts.txt`
 * into launch.out (default `target/launch`) and prints the texts.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone-sized screen (Robolectric's default is 320x470 dp).
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LaunchApp {

    @get:Rule
    val app = LaunchedApp(
        onboarded = prop("launch.onboarded").toBoolean(),
        tourDone = prop("launch.tourDone").toBoolean(),
        intent = ::launchIntent,
    )

    @Test
    fun launch() {
        val compose = app.compose
        // Past the branded splash (600 ms), then let the screen settle.
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForIdle()
        val texts = screenTexts(compose)
        val out = File(prop("launch.out") ?: "target/launch").apply { mkdirs() }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(out, "texts.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("Launched; on screen:\n" + texts.joinToString("\n") { "  $it" } + "\nwritten to ${out.absolutePath}")
        assertTrue("nothing on screen", texts.isNotEmpty())
        stopRelayPresence(compose.activity.application as com.altalin.AltaLinApplication)
    }

    companion object {
        private val relay = RelayStandIn()

        private fun prop(name: String): String? = System.getProperty(name)?.takeIf { it.isNotBlank() }

        @BeforeClass @JvmStatic
        fun startTheRelay() {
            startRelay(relay)
        }

        @AfterClass @JvmStatic
        fun stopTheRelay() = stopRelay(relay)

        /** The launcher's intent, or a view/share intent as another app sends it. */
        fun launchIntent(context: Context): Intent {
            val intent = Intent(context, MainActivity::class.java)
            prop("launch.albumId")?.let { intent.putExtra(MainActivity.EXTRA_ALBUM_ID, it.toLong()) }
            prop("launch.openFamily")?.let { intent.putExtra(MainActivity.EXTRA_OPEN_FAMILY, it.toBoolean()) }
            prop("launch.invite")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
            val shared = prop("launch.share")?.split(',')?.map { sharedFromGallery(context, File(it.trim())) }.orEmpty()
            when (shared.size) {
                0 -> Unit
                1 -> intent.setAction(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, shared[0])
                else -> intent.setAction(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(shared))
            }
            return intent
        }

        /** A file on this machine, put into the phone's MediaStore and shared by its content URI, as a gallery app shares. */
        private fun sharedFromGallery(context: Context, file: File): Uri {
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "image/jpeg"
            return putOnPhone(context, file.name, file.readBytes(), "Pictures", mime)
        }

        /** The texts (and content descriptions) of every compose root on screen, in tree order. */
        fun screenTexts(compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>): List<String> {
            fun walk(node: SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
                    node.children.flatMap(::walk)
            return compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::walk)
        }
    }
}
