/*
 * Turns a content URI into a small WebP thumbnail byte array. generate picks the decoder by mime
 * type and runs on the IO dispatcher. decodeImage reads the bounds first and subsamples by a power
 * of two from sampleSizeFor, while decodeVideoFrame takes the sync frame nearest the start.
 * scaleToMaxEdge then shrinks the result to the exact size, and webpFormat picks the WebP constant
 * for the running API level. Decode and encode failures surface as IOException, and the bitmaps
 * are recycled whether or not encoding succeeds.
 */
package com.altalin.data.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes an image (or a video's first frame), downscales it to a long edge of at most
 * [ThumbnailGenerator.MAX_EDGE_PX] and compresses it as WebP at [ThumbnailGenerator.QUALITY].
 * Throws when the item can't be opened or decoded.
 */
class BitmapThumbnailGenerator @Inject constructor(
    @param:ApplicationContext private val context: Context,
) : ThumbnailGenerator {

    override suspend fun generate(contentUri: String, mimeType: String): ByteArray =
        withContext(Dispatchers.IO) {
            val uri = Uri.parse(contentUri)
            // Any mime type not starting with video/ goes to the image decoder, so an unsupported
            // type ends in that decoder's IOException.
            val decoded = if (mimeType.startsWith("video/")) decodeVideoFrame(uri) else decodeImage(uri)
            val scaled = scaleToMaxEdge(decoded)
            try {
                val out = ByteArrayOutputStream()
                if (!scaled.compress(webpFormat(), ThumbnailGenerator.QUALITY, out)) {
                    throw IOException("can't encode thumbnail for $contentUri")
                }
                out.toByteArray()
            } finally {
                // scaleToMaxEdge returns its input unchanged when no scaling is needed, so the
                // identity check keeps one bitmap from being recycled twice.
                if (scaled !== decoded) scaled.recycle()
                decoded.recycle()
            }
        }

    private fun decodeImage(uri: Uri): Bitmap {
        // First pass reads only the bounds, so a large image is subsampled while decoding.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        openStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        // Bounds of zero or less mean BitmapFactory did not recognise the stream as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IOException("not a decodable image: $uri")
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSizeFor(maxOf(bounds.outWidth, bounds.outHeight))
        }
        return openStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("not a decodable image: $uri")
    }

    private fun decodeVideoFrame(uri: Uri): Bitmap {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            // Time 0 with OPTION_CLOSEST_SYNC returns the sync frame closest to the start of the
            // video.
            return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: throw IOException("no decodable frame in video: $uri")
        } catch (e: RuntimeException) {
            // setDataSource reports unreadable sources with runtime exceptions such as
            // IllegalArgumentException; rewrapping keeps failures as IOException like the image
            // path.
            throw IOException("can't read video: $uri", e)
        } finally {
            // Released on every path, including the throw for a missing frame.
            retriever.release()
        }
    }

    private fun openStream(uri: Uri) =
        context.contentResolver.openInputStream(uri) ?: throw IOException("can't open $uri")

    /** Largest power of two that keeps the decoded long edge at or above MAX_EDGE_PX. */
    private fun sampleSizeFor(longEdge: Int): Int {
        var sample = 1
        // If MAX_EDGE_PX were 512, a 4000 px edge would give 2 (2000 >= 512) and then 4 (1000 >=
        // 512), then stop at 4000/8 = 500, decoding at 1000 px for scaleToMaxEdge to finish.
        while (longEdge / (sample * 2) >= ThumbnailGenerator.MAX_EDGE_PX) sample *= 2
        return sample
    }

    private fun scaleToMaxEdge(bitmap: Bitmap): Bitmap {
        val longEdge = maxOf(bitmap.width, bitmap.height)
        if (longEdge <= ThumbnailGenerator.MAX_EDGE_PX) return bitmap
        // With MAX_EDGE_PX at 512, a 1000 x 750 bitmap would scale by 0.512 to 512 x 384.
        // coerceAtLeast(1) keeps a very thin image from getting a zero edge.
        val scale = ThumbnailGenerator.MAX_EDGE_PX.toFloat() / longEdge
        val width = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val height = (bitmap.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    /**
     * WEBP is deprecated from API 30, where WEBP_LOSSY selects the lossy encoding explicitly.
     */
    @Suppress("DEPRECATION")
    private fun webpFormat(): Bitmap.CompressFormat =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bitmap.CompressFormat.WEBP_LOSSY
        } else {
            Bitmap.CompressFormat.WEBP
        }
}
