/*
 * Shows a Compose alert dialog that takes a playlist link or ID, a platform key and an
 * append-or-overwrite choice, then runs one import through PlaylistImportRepository in a
 * coroutine. All UI state lives in remembered local variables. isUpdating locks every input, both
 * buttons and outside dismissal while an import runs, and progress follows the repository's
 * callbacks. The confirm handler checks the input, marks the dialog busy and waits for
 * importPlaylist. On a usable result it hands the songs to the caller and closes; in every case
 * the finally block puts the dialog back in its idle state.
 */
package com.lanlavia.android.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanlavia.android.data.model.Song
import com.lanlavia.android.data.repository.ImportProgress
import com.lanlavia.android.data.repository.ImportResult
import com.lanlavia.android.data.repository.PlaylistImportRepository

import kotlinx.coroutines.launch

/**
 * Dialog that re-imports a playlist from a link or ID. On a non-empty result it passes the
 * link it imported, the songs and the overwrite flag to onUpdateSuccess, then closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdateNeteasePlaylistDialog(
    initialInput: String?,
    onDismiss: () -> Unit,
    onUpdateSuccess: (String, List<Song>, Boolean) -> Unit
) {
    // Filled from initialInput only on first composition, because remember keeps the value, so a
    // later change to initialInput does not refill the field. A null initialInput becomes an empty
    // string, which leaves the confirm button disabled.
    var playlistInput by remember { mutableStateOf(initialInput ?: "") }
    // Holds a key of platformOptions, not a display name, and that key goes unchanged to
    // importPlaylist as the platform argument.
    var selectedPlatform by remember { mutableStateOf("auto") }
    // false means append and true means overwrite. The flag only reaches the caller as the third
    // argument of onUpdateSuccess, and this dialog merges nothing itself.
    var overwriteMode by remember { mutableStateOf(false) }
    // True from the confirm click until the finally block. While it is set, the text fields,
    // dropdown, chips, both buttons and outside-tap dismissal are all locked.
    var isUpdating by remember { mutableStateOf(false) }
    // show = false hides the progress section. The same idle value is set again in finally, so a
    // retry starts from an empty bar.
    var progress by remember { mutableStateOf(ImportProgress(show = false, text = "", percent = 0)) }
    // When non-null, the link field is drawn as an error with this message under it. Editing or
    // clearing the field resets it to null.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // The scope is tied to this composition, so removing the dialog cancels an import that is
    // still running.
    val coroutineScope = rememberCoroutineScope()
    // One repository instance per dialog, kept across recompositions.
    val repository = remember { PlaylistImportRepository() }

    // Back presses and outside taps are ignored while an import runs.
    AlertDialog(
        onDismissRequest = { if (!isUpdating) onDismiss() },
        title = { Text("更新导入的歌单") },
        text = {
            // Scrolls so the mode chips stay reachable on short screens.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                ) {
                    // This hint lists the accepted sources only. Parsing of the input is left to
                    // the repository and the selected key.
                    Text(
                        text = "支持网易云音乐、QQ音乐、酷我音乐歌单链接或ID",
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // URL Input
                OutlinedTextField(
                    value = playlistInput,
                    onValueChange = {
                        playlistInput = it
                        errorMessage = null
                    },
                    label = { Text("歌单链接或ID") },
                    placeholder = { Text("输入歌单链接或ID") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isUpdating,
                    isError = errorMessage != null,
                    trailingIcon = {
                        if (playlistInput.isNotBlank() && !isUpdating) {
                            // The clear button appears only when there is text and no import is
                            // running, and it clears the error together with the text.
                            IconButton(onClick = {
                                playlistInput = ""
                                errorMessage = null
                            }) {
                                Icon(Icons.Default.Clear, contentDescription = null)
                            }
                        }
                    },
                    supportingText = if (errorMessage != null) {
                        { Text(errorMessage ?: "") }
                    } else null,
                    singleLine = true
                )

                // Platform Selection
                var showDropdown by remember { mutableStateOf(false) }
                // The keys are what the repository receives and the values are only shown. mapOf
                // keeps insertion order, so the menu lists "auto" first.
                val platformOptions = mapOf(
                    "auto" to "自动识别",
                    "netease" to "网易云音乐",
                    "qq" to "QQ音乐",
                    "kuwo" to "酷我音乐"
                )
                // Opening the menu is refused while isUpdating is true.
                ExposedDropdownMenuBox(
                    expanded = showDropdown,
                    onExpandedChange = { if (!isUpdating) showDropdown = it }
                ) {
                    // This read-only field shows the display name for selectedPlatform and falls
                    // back to an empty string for a key not in the map. menuAnchor positions the
                    // menu against this field.
                    OutlinedTextField(
                        value = platformOptions[selectedPlatform] ?: "",
                        onValueChange = {},
                        readOnly = true,
                        enabled = !isUpdating,
                        modifier = Modifier.menuAnchor().fillMaxWidth()
                    )
                    ExposedDropdownMenu(
                        expanded = showDropdown,
                        onDismissRequest = { showDropdown = false }
                    ) {
                        // Each item stores its key and closes the menu.
                        platformOptions.forEach { (key, name) ->
                            DropdownMenuItem(
                                text = { Text(name) },
                                onClick = {
                                    selectedPlatform = key
                                    showDropdown = false
                                }
                            )
                        }
                    }
                }

                // Overwrite Mode Selection
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "更新模式",
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold
                    )

                    // Append mode
                    FilterChip(
                        selected = !overwriteMode,
                        onClick = { if (!isUpdating) overwriteMode = false },
                        label = {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                // The chip click handlers do nothing while an import runs. So
                                // overwriteMode, which is read only after importPlaylist returns,
                                // still holds the value it had at the confirm click.
                                Text("追加模式", fontWeight = FontWeight.Bold)
                                Text("添加新歌曲，保留现有歌曲", style = MaterialTheme.typography.bodySmall)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )

                    // Overwrite mode
                    FilterChip(
                        selected = overwriteMode,
                        onClick = { if (!isUpdating) overwriteMode = true },
                        label = {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                Text("覆盖模式", fontWeight = FontWeight.Bold)
                                Text("删除现有歌曲，完全替换", style = MaterialTheme.typography.bodySmall)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // Progress Indicator
                if (progress.show) {
                    // This section is composed only while progress.show is true, which is from the
                    // confirm click until the finally block.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // percent is an integer scaled to a fraction, so a percent of 45 gives 45
                        // / 100f = 0.45 of the bar filled.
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
                            // Shows the same integer with a percent sign, so 45 is shown as "45%".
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
        },
        confirmButton = {
            Button(
                onClick = {
                    if (playlistInput.isBlank()) {
                        // This is the same test as the button's enabled condition, so it only
                        // matters if a click arrives while the field is blank.
                        errorMessage = "请输入歌单链接或ID"
                        // The labelled return leaves only the onClick lambda, not the composable
                        // function.
                        return@Button
                    }

                    isUpdating = true
                    errorMessage = null
                    progress = ImportProgress(show = true, text = "准备更新...", percent = 0)

                    coroutineScope.launch {
                        // playlistInput and selectedPlatform are read when the call starts. Their
                        // fields are locked, so they cannot change during the import.
                        try {
                            // Each progress callback replaces the whole ImportProgress so the bar and
                            // labels recompose together.
                            val result = repository.importPlaylist(
                                input = playlistInput,
                                platform = selectedPlatform,
                                onProgress = { progress = it }
                            )

                            // An error or an import with no songs counts as a failure. The dialog
                            // stays open with an error, and onUpdateSuccess is not called.
                            if (result is ImportResult.Success && result.songs.isNotEmpty()) {
                                // The caller gets the input string exactly as typed, the same
                                // string given to importPlaylist. The callback runs before
                                // onDismiss, so the caller has the songs before the dialog closes.
                                onUpdateSuccess(playlistInput, result.songs, overwriteMode)
                                onDismiss()
                            } else {
                                // A Success with no songs is not an Error, so the safe cast gives
                                // null and the fallback message is shown. An Error whose message
                                // is null also falls back to it.
                                errorMessage = (result as? ImportResult.Error)?.message ?: "未找到可用歌曲"
                            }
                        } catch (e: Exception) {
                            // The exception text is built into the message through a string
                            // template, so an exception with no message shows the word "null"
                            // after the prefix.
                            errorMessage = "更新失败: ${e.message}"
                        } finally {
                            // This runs on every path, including after onDismiss on success, so
                            // the busy state can never be left set after an attempt ends.
                            isUpdating = false
                            progress = ImportProgress(show = false, text = "", percent = 0)
                        }
                    }
                },
                enabled = !isUpdating && playlistInput.isNotBlank()
            ) {
                // The label switches to its busy text for as long as the import runs.
                Text(if (isUpdating) "更新中..." else "更新")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isUpdating
            ) {
                // Cancel calls onDismiss directly with no cleanup, and it is disabled while an
                // import runs.
                Text("取消")
            }
        }
    )
}
