package com.altalin.ui.media

import androidx.compose.foundation.clickable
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
import com.altalin.data.local.entity.SyncStatus
import com.altalin.ui.debug.LocalSyncCountVisibility

/**
 * Corner pill on a photo that originated on this phone, telling how far its sharing got. Nothing
 * is drawn for a photo that is not shared. With the debug "sync count" flag on, the pill also
 * shows "synced/total". Tapping it calls [onTap] (the sync details).
 */
@Composable
fun SyncStatusBadge(
    status: SyncStatus,
    syncedCount: Int,
    syncTotal: Int,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val labelRes = when (status) {
        SyncStatus.NOT_SHARED -> return
        SyncStatus.PENDING, SyncStatus.SYNCING -> R.string.media_sync_status_sending
        SyncStatus.SYNCED -> R.string.media_sync_status_synced
        SyncStatus.PARTIALLY_SYNCED -> R.string.media_sync_status_partial
        SyncStatus.FAILED, SyncStatus.STUCK -> R.string.media_sync_status_failed
    }
    val failed = status == SyncStatus.FAILED || status == SyncStatus.STUCK
    val label = stringResource(labelRes)
    val text = if (LocalSyncCountVisibility.current.enabled) "$label $syncedCount/$syncTotal" else label
    Surface(
        modifier = modifier.clickable(onClick = onTap),
        shape = RoundedCornerShape(50),
        color = if (failed) MaterialTheme.colorScheme.error else Color.Black.copy(alpha = 0.55f),
        contentColor = if (failed) MaterialTheme.colorScheme.onError else Color.White,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}
