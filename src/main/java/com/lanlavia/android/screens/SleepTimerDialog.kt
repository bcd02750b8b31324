/*
 * Shows a dialog where the user types a number of minutes and starts a sleep timer, or cancels a
 * running one. The field's raw text lives in remembered state, and each recomposition parses it
 * into minutes. That number both enables the start button and is passed to onSetTimer. Each button
 * ends by calling onDismiss, after its own callback if it has one, so the caller is the one that
 * hides the dialog.
 */
package com.lanlavia.android.screens

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType

/**
 * 定时关闭对话框：输入分钟数后开始倒计时；计时中可取消
 */
@Composable
fun SleepTimerDialog(
    isTimerActive: Boolean,
    onSetTimer: (Int) -> Unit,
    onCancelTimer: () -> Unit,
    onDismiss: () -> Unit
) {
    // The text starts at "30". remember keeps it across recompositions, but it goes back to "30"
    // when the dialog leaves composition and returns.
    var minutesInput by remember { mutableStateOf("30") }
    // Empty text parses to null and becomes 0. Input is cut to four digits, so the largest value
    // is 9999 and parsing cannot overflow. For example, "012" becomes 12.
    val minutes = minutesInput.toIntOrNull() ?: 0

    // The start button is enabled only when minutes > 0, so empty text, "0" or "0000" cannot start
    // a timer.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("定时关闭") },
        text = {
            OutlinedTextField(
                value = minutesInput,
                onValueChange = { input -> minutesInput = input.filter { it.isDigit() }.take(4) },
                label = { Text("分钟") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSetTimer(minutes)
                    onDismiss()
                },
                enabled = minutes > 0
            ) {
                Text("开始")
            }
        },
        dismissButton = {
            if (isTimerActive) {
                // While a timer runs, the dismiss slot cancels it and then closes. Otherwise it
                // only closes.
                TextButton(onClick = {
                    onCancelTimer()
                    onDismiss()
                }) {
                    Text("取消定时")
                }
            } else {
                TextButton(onClick = onDismiss) {
                    Text("取消")
                }
            }
        }
    )
}
