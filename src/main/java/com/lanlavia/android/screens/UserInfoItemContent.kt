/*
 * Renders the user info card for a lazy list item from shared Compose states and supplies the
 * card's two actions. Showing the login dialog only sets a flag. Logging out launches a coroutine.
 * With a null token, it clears the stored user info locally. With a token, it calls the repository
 * first and then clears the same state whether the call succeeds or fails. Only the toast text
 * differs between those outcomes.
 */
package com.lanlavia.android.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanlavia.android.data.preferences.UserPreferences
import com.lanlavia.android.data.repository.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 渲染用户信息卡片项
 */
class UserInfoItemContent(
    private val scope: CoroutineScope,
    private val userRepository: UserRepository,
    private val userPreferences: UserPreferences,
    private val context: Context,
    private val isLoggedInState: MutableState<Boolean>,
    private val currentEmailState: MutableState<String>,
    private val showLoginDialogState: MutableState<Boolean>,
    private val currentTokenState: MutableState<String?>
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading these state values during composition makes this item recompose when the login
        // status or email changes.
        val isLoggedIn = isLoggedInState.value
        val currentEmail = currentEmailState.value

        // Remembered once, so the card gets the same lambda instance across recompositions.
        val onShowLoginDialog: () -> Unit = remember { { showLoginDialogState.value = true } }
        // A new lambda is built only when one of these four keys changes. The state objects are
        // not keys, so the existing lambda keeps using the captured ones.
        val onLogout: () -> Unit = remember(scope, userRepository, userPreferences, context) {
            {
                scope.launch {
                    // Read when the coroutine runs, not when the lambda is created, so the latest
                    // token is used.
                    val token = currentTokenState.value
                    if (token == null) {
                        userPreferences.clearUserInfo()
                        isLoggedInState.value = false
                        currentEmailState.value = ""
                        currentTokenState.value = null
                        Toast.makeText(context, "已退出登录", Toast.LENGTH_SHORT).show()
                    } else {
                        userRepository.logout(token)
                            .onSuccess {
                                userPreferences.clearUserInfo()
                                isLoggedInState.value = false
                                currentEmailState.value = ""
                                currentTokenState.value = null
                                Toast.makeText(context, "退出登录成功", Toast.LENGTH_SHORT).show()
                            }
                            .onFailure { exception ->
                                userPreferences.clearUserInfo()
                                isLoggedInState.value = false
                                currentEmailState.value = ""
                                currentTokenState.value = null
                                Toast.makeText(context, "已退出登录", Toast.LENGTH_SHORT).show()
                            }
                    }
                }
            }
        }

        UserInfoCard(
            isLoggedIn,
            currentEmail,
            onShowLoginDialog,
            onLogout
        )
    }
}
