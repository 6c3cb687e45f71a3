package com.altalin.ui.media

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.altalin.R
import com.altalin.testing.AppTestRunner
import com.altalin.testing.LaunchedApp
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A library with no shared photo: the Gallery shows its empty state, photos on the phone or not. */
@RunWith(AppTestRunner::class)
class EmptyGalleryTest {
    private val phone = GalleryPhone().apply { photos("unshared.jpg") }

    @get:Rule val app = LaunchedApp()

    @After fun release() = phone.release()

    @Test
    fun emptyLibraryShowsTheEmptyState() {
        app.compose.waitForText(app.compose.text(R.string.gallery_empty_message))
        app.compose.onAllNodesWithContentDescription("unshared.jpg").assertCountEquals(0)
    }
}
