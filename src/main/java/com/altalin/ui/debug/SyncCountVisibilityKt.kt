/*
 * Carries the sync-count flag to composables; reads with no provider above them see it disabled.
 */
@file:JvmName("SyncCountVisibilityKt")

package com.altalin.ui.debug

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalSyncCountVisibility: ProvidableCompositionLocal<SyncCountVisibility> =
    staticCompositionLocalOf { SyncCountVisibility(enabled = false) }
