/*
 * Stores each non-empty token a flow emits in Compose state and marks the user logged in. Null or
 * empty emissions change nothing, so this collector never logs out.
 */
package com.lanlavia.android.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集 Token Flow 并在有值时更新登录状态
 */
class TokenFlowCollector(
    private val currentTokenState: MutableState<String?>,
    private val isLoggedInState: MutableState<Boolean>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (!value.isNullOrEmpty()) {
            currentTokenState.value = value
            isLoggedInState.value = true
        }
    }
}
