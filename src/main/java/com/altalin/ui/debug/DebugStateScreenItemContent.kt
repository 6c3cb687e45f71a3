/*
 * Renders one lazy-list item of debug logs from two MutableState values owned by the caller, so a
 * chip click writes the chosen tag straight back for other code to read. Non-blank log lines feed
 * logTags to build the chip row, while the copy button reads the raw text.
 */
package com.altalin.ui.debug

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.altalin.ui.diagnostics.logTags

/** Log item: a row of tag filter chips and a button that copies the whole log to the clipboard. */
@Composable
internal fun LazyItemScope.DebugStateLogItem(
    logTextState: MutableState<String>,
    clipboard: ClipboardManager,
    tagFilterState: MutableState<String?>,
) {
    // Reading through the delegate makes this item recompose whenever the log text changes.
    val logText by logTextState
    var tagFilter by tagFilterState

    // Keyed on logText, so splitting and dropping blank lines reruns only when the text changes;
    // an empty log gives an empty list.
    val allLines = remember(logText) {
        logText.lines().filter { it.isNotBlank() }
    }

    val tags = remember(allLines) { logTags(allLines) }

    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null filter means every tag is shown.
            TagChip("all", tagFilter == null, { tagFilter = null })
            // Clicking an already selected chip sets the same tag again rather than clearing it.
            tags.forEach { tag ->
                TagChip(tag, tagFilter == tag, { tagFilter = tag })
            }
        }
        // Copies the raw text, with blank lines and without applying the tag filter.
        TextButton(onClick = { clipboard.setText(AnnotatedString(logText)) }) {
            Text("Copy")
        }
    }
}
