/*
 * Writes a 3000×2000 solid-colour PNG to the cache directory and runs BitmapThumbnailGenerator on
 * its file URI. It checks that the output is WebP, that its long edge is within one pixel of
 * ThumbnailGenerator.MAX_EDGE_PX, and that the 3:2 ratio holds to 0.01. A file of non-image bytes
 * must make generate throw an IOException. Native graphics mode lets real image encoders and
 * decoders run.
 */
package com.altalin.data.media

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.altalin.testing.AppTestRunner
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapThumbnailGeneratorTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val generator = BitmapThumbnailGenerator(context)

    @Test
    fun largeImageBecomesWebpWithinMaxEdgeAndGarbageIsRefused() = runBlocking {
        val photo = File(context.cacheDir, "photo.png")
        val source = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 60, 30)) }
        photo.outputStream().use { source.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val bytes = generator.generate(Uri.fromFile(photo).toString(), "image/png")

        // A WebP file is a RIFF container: bytes 0–3 spell RIFF, bytes 4–7 hold the size, and
        // bytes 8–11 spell WEBP.
        assertEquals("RIFF", String(bytes, 0, 4, Charsets.US_ASCII))
        assertEquals("WEBP", String(bytes, 8, 4, Charsets.US_ASCII))
        val thumb = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertTrue(maxOf(thumb.width, thumb.height) <= ThumbnailGenerator.MAX_EDGE_PX)
        // The lower bound lets the long edge come out one pixel short through rounding when
        // scaling.
        assertTrue(maxOf(thumb.width, thumb.height) >= ThumbnailGenerator.MAX_EDGE_PX - 1)
        assertEquals(3.0 / 2.0, thumb.width.toDouble() / thumb.height, 0.01)

        // These 512 bytes are not any image format, so decoding them fails.
        val garbage = File(context.cacheDir, "broken.jpg").apply { writeBytes(ByteArray(512) { (it * 37).toByte() }) }
        try {
            generator.generate(Uri.fromFile(garbage).toString(), "image/jpeg")
            // This is reached only if generate returned a result instead of throwing.
            fail("an undecodable file must not yield a thumbnail")
        } catch (expected: java.io.IOException) {
        }
    }
}
