/*
 * Provides a combined login and registration dialog. All form state is remembered inside
 * LoginDialog, and the isRegisterMode flag switches between the two flows without clearing what
 * was typed. In register mode, the user first requests a code through sendVerifyCode, which starts
 * a 60-second countdown that disables the request button, and then submits register with the
 * email, password, device id and code. In login mode, a successful login saves the returned token
 * and email to UserPreferences and closes the dialog. Every network call runs in a scope owned by
 * the dialog and reports its result as a toast.
 */
package com.lanlavia.android.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.lanlavia.android.components.ConfirmPasswordVisibilityToggle
import com.lanlavia.android.components.PasswordMismatchText
import com.lanlavia.android.components.PasswordVisibilityToggle
import com.lanlavia.android.components.ResendCodeButtonText
import com.lanlavia.android.data.preferences.UserPreferences
import com.lanlavia.android.data.repository.UserRepository
import com.lanlavia.android.utils.DeviceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 登录/注册对话框。登录成功后保存 token 和邮箱，页面通过 UserPreferences 的 Flow 得知已登录。
 */
@Composable
fun LoginDialog(
    userRepository: UserRepository,
    userPreferences: UserPreferences,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // 请求完成后要弹 Toast，协程固定在主线程恢复
    val scope = rememberCoroutineScope { Dispatchers.Main }
    var isRegisterMode by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // confirmPassword, the two visibility flags and countDown below are kept as MutableState
    // objects rather than delegated vars. This is because PasswordVisibilityToggle,
    // PasswordMismatchText and ResendCodeButtonText receive the state object itself.
    val confirmPassword = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val confirmPasswordVisible = remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    val countDown = remember { mutableStateOf(0) }
    // This value is recomputed on every recomposition. Two empty fields count as matching, and the
    // confirm field only shows an error once it is non-blank.
    val passwordsMatch = password == confirmPassword.value

    // A local helper so each result branch can show a short toast with the composable's context.
    fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

    // Tapping outside and pressing back are ignored while a request is running. The 取消 button
    // below calls onDismiss directly.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        title = { Text(if (isRegisterMode) "注册账号" else "账号登录") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("邮箱") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("密码") },
                    singleLine = true,
                    visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = { PasswordVisibilityToggle(passwordVisible) },
                    modifier = Modifier.fillMaxWidth()
                )
                // The confirm password and code fields exist only in register mode. In login mode
                // they are hidden, and the confirm button does not check them.
                if (isRegisterMode) {
                    OutlinedTextField(
                        value = confirmPassword.value,
                        onValueChange = { confirmPassword.value = it },
                        label = { Text("确认密码") },
                        singleLine = true,
                        isError = confirmPassword.value.isNotBlank() && !passwordsMatch,
                        visualTransformation = if (confirmPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = { ConfirmPasswordVisibilityToggle(confirmPasswordVisible) },
                        modifier = Modifier.fillMaxWidth()
                    )
                    PasswordMismatchText(passwordsMatch, confirmPassword)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it },
                            label = { Text("验证码") },
                            singleLine = true,
                            modifier = Modifier.weight(1f)
                        )
                        // The code is sent to the email as typed. The button is enabled only when
                        // the email is non-blank and no countdown is running.
                        TextButton(
                            onClick = {
                                scope.launch {
                                    userRepository.sendVerifyCode(email)
                                        .onSuccess {
                                            toast("验证码已发送")
                                            // 60 秒内不能重复获取
                                            countDown.value = 60
                                            // The loop runs inside onSuccess on the same coroutine
                                            // and ticks once per second, so 60 reaches 0 after
                                            // about 60 seconds. rememberCoroutineScope cancels its
                                            // coroutines when the dialog leaves the composition,
                                            // so closing the dialog stops the countdown.
                                            while (countDown.value > 0) {
                                                delay(1000)
                                                countDown.value--
                                            }
                                        }
                                        .onFailure { toast("发送失败: ${it.message}") }
                                }
                            },
                            enabled = email.isNotBlank() && countDown.value <= 0
                        ) {
                            ResendCodeButtonText(countDown)
                        }
                    }
                }
                // Switching modes keeps the email, password, confirm password and code exactly as
                // typed.
                TextButton(onClick = { isRegisterMode = !isRegisterMode }) {
                    Text(if (isRegisterMode) "已有账号？去登录" else "没有账号？去注册")
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    isLoading = true
                    scope.launch {
                        // Both registration and login send the device id from DeviceUtils along
                        // with the credentials.
                        val udid = DeviceUtils.getUDID(context)
                        if (isRegisterMode) {
                            userRepository.register(email, password, udid, code)
                                .onSuccess {
                                    toast("注册成功，请登录")
                                    // After a successful registration the dialog switches to login
                                    // mode with the email and password still filled in, so the
                                    // user can log in right away.
                                    isRegisterMode = false
                                }
                                .onFailure { toast("注册失败: ${it.message}") }
                        } else {
                            // The success value is destructured into a token and an email. They
                            // are saved before onDismiss closes the dialog.
                            userRepository.login(email, password, udid)
                                .onSuccess { (token, userEmail) ->
                                    userPreferences.saveUserInfo(token, userEmail)
                                    toast("登录成功")
                                    onDismiss()
                                }
                                .onFailure { toast("登录失败: ${it.message}") }
                        }
                        // isLoading is reset after either branch, whether it succeeded or failed,
                        // so the controls work again whenever the dialog stays open.
                        isLoading = false
                    }
                },
                enabled = !isLoading && email.isNotBlank() && password.isNotBlank() &&
                        (!isRegisterMode || (passwordsMatch && code.isNotBlank()))
            ) {
                // The button is enabled only when nothing is loading and both email and password
                // are non-blank. Register mode also needs matching passwords and a non-blank code;
                // for example, password "abc" with confirm "abd" keeps it disabled.
                Text(if (isRegisterMode) "注册" else "登录")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}
