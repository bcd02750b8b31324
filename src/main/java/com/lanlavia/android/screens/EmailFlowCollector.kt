/*
 * Copies each non-empty email a flow emits into a Compose state, so null or empty emissions keep
 * the previous email.
 */
package com.lanlavia.android.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集 Email Flow 并在有值时更新用户信息
 */
class EmailFlowCollector(
    private val currentEmailState: MutableState<String>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (!value.isNullOrEmpty()) {
            currentEmailState.value = value
        }
    }
}
