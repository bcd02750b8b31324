/*
 * Renders the form for importing an external playlist: a link or ID field, a platform picker, a
 * choice of import mode, a list of target playlists and a progress bar. The caller creates and
 * owns every MutableState passed in. This composable reads them through delegated properties and
 * writes back to the same holders, so the caller sees every edit. While isImporting is true, the
 * hint card, platform picker, mode and target sections are removed and the text field is disabled,
 * leaving the field and any progress display. Editing or clearing the input resets errorMessage,
 * and the mode handlers keep selectedPlaylistId consistent with the chosen ImportMode.
 */
package com.lanlavia.android.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanlavia.android.data.model.PlaylistWithSongs
import com.lanlavia.android.data.repository.ImportProgress

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ImportPlaylistContent(
    availablePlaylists: List<PlaylistWithSongs>,
    isImportingState: MutableState<Boolean>,
    playlistInputState: MutableState<String>,
    errorMessageState: MutableState<String?>,
    selectedPlatformState: MutableState<String>,
    importModeState: MutableState<ImportMode>,
    selectedPlaylistIdState: MutableState<Long?>,
    progressState: MutableState<ImportProgress>,
) {
    // isImporting and progress are read-only delegates because only the caller changes them; the
    // other states are var delegates that write straight back into their holders.
    val isImporting by isImportingState
    var playlistInput by playlistInputState
    var errorMessage by errorMessageState
    var selectedPlatform by selectedPlatformState
    var importMode by importModeState
    var selectedPlaylistId by selectedPlaylistIdState
    val progress by progressState

    // Height is capped at 500 dp; the rest scrolls, so every choice stays reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 500.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The hint card is shown only before an import starts, to save space while the progress
        // display is showing.
        if (!isImporting) {
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                Text(
                    text = "支持网易云音乐、QQ音乐、酷我音乐歌单链接或ID",
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // Every keystroke clears errorMessage, so a stale error disappears as soon as the user
        // edits the input.
        OutlinedTextField(
            value = playlistInput,
            onValueChange = {
                playlistInput = it
                errorMessage = null
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isImporting,
            label = { Text("歌单链接") },
            placeholder = { Text("粘贴歌单链接或ID") },
            trailingIcon = {
                if (playlistInput.isNotEmpty() && !isImporting) {
                    // The clear button appears only when there is text and no import is running,
                    // so the input cannot be wiped mid-import.
                    IconButton(onClick = {
                        playlistInput = ""
                        errorMessage = null
                    }) {
                        Icon(Icons.Default.Clear, contentDescription = null)
                    }
                }
            },
            supportingText = if (errorMessage != null) {
                {
                    // orEmpty is needed because errorMessage is a delegated property, which Kotlin
                    // cannot smart-cast to non-null inside this lambda.
                    Text(
                        text = errorMessage.orEmpty(),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            } else {
                null
            },
            isError = errorMessage != null,
            singleLine = true
        )

        if (!isImporting) {
            // The expanded flag is local remembered state rather than hoisted, so the menu starts
            // closed whenever the picker re-enters composition, for example after an import ends.
            var expanded by remember { mutableStateOf(false) }
            // Keys are what get stored in selectedPlatform and labels are what the user sees;
            // mapOf keeps insertion order, so "auto" is listed first.
            val platforms = mapOf(
                "auto" to "自动识别",
                "netease" to "网易云音乐",
                "qq" to "QQ音乐",
                "kuwo" to "酷我音乐"
            )
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = { expanded = it }
            ) {
                // An unknown selectedPlatform value falls back to the raw string, so a value such
                // as "xyz" is displayed as "xyz" rather than blank.
                OutlinedTextField(
                    value = platforms[selectedPlatform] ?: selectedPlatform,
                    onValueChange = {},
                    readOnly = true,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth()
                )
                // The field is read-only with an empty onValueChange, so choosing an item here is
                // the only way this picker changes selectedPlatform.
                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false }
                ) {
                    // Each item stores its key, not its label, and closes the menu in the same
                    // click.
                    platforms.forEach { (key, name) ->
                        DropdownMenuItem(
                            text = { Text(name) },
                            onClick = {
                                selectedPlatform = key
                                expanded = false
                            }
                        )
                    }
                }
            }
        }

        if (!isImporting) {
            Text(
                text = "导入方式",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The arguments are positional; the fourth is always true for this option, while
                // the merge and overwrite options pass availablePlaylists.isNotEmpty().
                ImportModeOption(
                    "新建歌单",
                    "创建一个新的歌单",
                    importMode == ImportMode.CREATE_NEW,
                    true,
                    {
                        importMode = ImportMode.CREATE_NEW
                        // Creating a new playlist has no target, so any earlier selection is
                        // cleared and cannot leak into the import.
                        selectedPlaylistId = null
                    }
                )
                ImportModeOption(
                    "合并到已有歌单",
                    "添加新歌曲，保留现有歌曲",
                    importMode == ImportMode.MERGE,
                    availablePlaylists.isNotEmpty(),
                    {
                        importMode = ImportMode.MERGE
                        // A default target is picked only if none is set, so switching between
                        // merge and overwrite keeps the user's choice. For example, if playlist 7
                        // is picked under merge, it stays 7 after switching to overwrite.
                        if (selectedPlaylistId == null && availablePlaylists.isNotEmpty()) {
                            selectedPlaylistId = availablePlaylists.first().playlist.id
                        }
                    }
                )
                ImportModeOption(
                    "覆盖已有歌单",
                    "删除现有歌曲，完全替换",
                    importMode == ImportMode.OVERWRITE,
                    availablePlaylists.isNotEmpty(),
                    {
                        importMode = ImportMode.OVERWRITE
                        // Same rule as merge: this fills in the first playlist only when nothing
                        // is selected yet.
                        if (selectedPlaylistId == null && availablePlaylists.isNotEmpty()) {
                            selectedPlaylistId = availablePlaylists.first().playlist.id
                        }
                    }
                )
            }
            // The target list appears only for merge or overwrite, and only when there is at least
            // one playlist to choose from.
            if (importMode != ImportMode.CREATE_NEW && availablePlaylists.isNotEmpty()) {
                Text(
                    text = "选择目标歌单",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                    )
                ) {
                    Column(modifier = Modifier.padding(8.dp)) {
                        // Both the row click and the radio click set the same id; a row shows as
                        // selected when its id equals selectedPlaylistId, so exactly one row
                        // matches a non-null selection.
                        availablePlaylists.forEach { item ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { selectedPlaylistId = item.playlist.id }
                                    .padding(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                RadioButton(
                                    selected = selectedPlaylistId == item.playlist.id,
                                    onClick = { selectedPlaylistId = item.playlist.id }
                                )
                                Text(
                                    text = item.playlist.name,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                }
            }
        }

        // The progress section depends only on progress.show, not on isImporting, so the caller
        // decides when it appears and disappears.
        if (progress.show) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Percent is 0..100, the indicator expects 0..1
                LinearProgressIndicator(
                    progress = { progress.percent / 100f },
                    modifier = Modifier.fillMaxWidth()
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = progress.text,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium
                    )
                    // The percent is shown as an integer with a sign appended. For example, 42
                    // displays as "42%" and fills the bar to 0.42.
                    Text(
                        text = "${progress.percent}%",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
