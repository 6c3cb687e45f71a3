/*
 * Shows whether a received photo is on this phone in full or only as a thumbnail, as a small label
 * in a dark rounded pill that reads over any photo.
 */
package com.altalin.ui.media

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.altalin.R
import com.altalin.data.local.entity.LocalAvailability

/**
 * Corner badge on a received photo: "HD" when its original is on this phone, "Preview" when only
 * the thumbnail is.
 */
@Composable
fun LocalAvailabilityIconBadge(localAvailability: LocalAvailability, modifier: Modifier = Modifier) {
    // The when is an expression with no else branch, so a new LocalAvailability value will not
    // compile until it gets a label here.
    val labelRes = when (localAvailability) {
        LocalAvailability.FULL_LOCAL -> R.string.media_availability_hd_label
        LocalAvailability.THUMBNAIL_ONLY -> R.string.media_availability_preview_label
    }
    // RoundedCornerShape(50) means 50 percent corners, giving fully rounded ends; black at 55
    // percent alpha with white text keeps the label legible over light and dark photos.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = Color.Black.copy(alpha = 0.55f),
        contentColor = Color.White,
    ) {
        Text(
            text = stringResource(labelRes),
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}
