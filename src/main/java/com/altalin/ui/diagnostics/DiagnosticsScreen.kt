/*
 * Renders a read-only diagnostics report from DiagnosticsLog: the last crash, if one exists, then
 * the recent log with tag filter chips and copy and share buttons. The crash and the log are each
 * read once, when the screen enters composition. The log is split into non-blank lines, and the
 * tag list and the shown subset are derived from those lines through keyed remember calls.
 * Choosing a tag therefore filters the lines again without reading the log again. The selected tag
 * survives configuration changes through rememberSaveable.
 */
package com.altalin.ui.diagnostics

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altalin.R
import com.altalin.diagnostics.DiagnosticsLog
import com.altalin.ui.debug.BackNavigationIcon
import com.altalin.ui.debug.shareDiagnosticsLog

/**
 * The diagnostics report: the last crash (copyable) and the recent log, filtered by tag, which can
 * be copied whole or shared as a file.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiagnosticsScreen(
    onBack: () -> Unit,
    padding: PaddingValues = PaddingValues(),
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Read once per entry into composition; the report is a snapshot.
    val crash = remember { DiagnosticsLog.readLastCrash() }
    val logText = remember { DiagnosticsLog.readRecentLog() }
    // Blank lines are dropped before tagging and filtering, so they never become rows, and logTags
    // receives only non-blank lines.
    val lines = remember(logText) { logText.lines().filter { it.isNotBlank() } }
    val tags = remember(lines) { logTags(lines) }
    // null = every tag.
    var selectedTag by rememberSaveable { mutableStateOf<String?>(null) }
    // Recomputed only when the lines or the selected tag change.
    val shown = remember(lines, selectedTag) { filterLogLines(lines, selectedTag) }

    Scaffold(
        modifier = Modifier.padding(padding),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.diagnostics_title)) },
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        },
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The crash card appears only when a crash was recorded; otherwise the list opens with
            // the log heading.
            if (crash != null) {
                item {
                    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            stringResource(R.string.diagnostics_crash_title),
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp),
                        )
                        MonoLine(crash, modifier = Modifier.padding(12.dp))
                        // Copies the crash text alone, without the card title.
                        TextButton(
                            onClick = { clipboard.setText(AnnotatedString(crash)) },
                            modifier = Modifier.padding(start = 4.dp),
                        ) { Text(stringResource(R.string.diagnostics_copy_crash)) }
                    }
                }
            }
            // The heading, filter chips and buttons share one lazy item, so they scroll away
            // together above the log lines.
            item {
                Text(
                    stringResource(R.string.diagnostics_recent_log_label),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
                // horizontalScroll keeps every chip on one line, however many tags there are.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                ) {
                    // "All" is selected exactly when selectedTag is null, so picking any tag chip
                    // deselects it.
                    FilterChip(
                        selected = selectedTag == null,
                        onClick = { selectedTag = null },
                        label = { Text(stringResource(R.string.diagnostics_filter_all)) },
                    )
                    tags.forEach { tag ->
                        FilterChip(
                            selected = selectedTag == tag,
                            onClick = { selectedTag = tag },
                            label = { Text(tag) },
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Copies the whole log text as it was read, not just the lines the current
                    // filter shows.
                    OutlinedButton(onClick = { clipboard.setText(AnnotatedString(logText)) }) {
                        Text(stringResource(R.string.diagnostics_copy_full_log))
                    }
                    // shareDiagnosticsLog gets only the context, not the selected tag, so the
                    // filter plays no part in what is shared.
                    OutlinedButton(onClick = { shareDiagnosticsLog(context) }) {
                        Text(stringResource(R.string.action_share))
                    }
                }
            }
            // The rows are not keyed, so repeated identical log lines are fine; each line is one
            // monospace row.
            items(shown) { line -> MonoLine(line) }
        }
    }
}

/**
 * A monospace font keeps log columns lined up, and the 10 sp size fits more of each long line;
 * callers add padding through the modifier.
 */
@Composable
private fun MonoLine(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
