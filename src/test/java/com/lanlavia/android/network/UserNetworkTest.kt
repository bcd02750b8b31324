/*
 * Runs one fresh account through UserRepository against the stub server. It requests a code,
 * registers with a wrong code and then the real one, and logs in with a bad password and then the
 * right one. It then reads and uploads a backup and logs out. The real code is scraped from the
 * stub's log file, so registration depends on the stub writing that line in time.
 */
package com.lanlavia.android.network

import com.lanlavia.android.TestStub
import com.lanlavia.android.data.repository.UserRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 用户接口：注册、登录、云端备份、登出，对着 stub 服务器走一遍
 */
@RunWith(RobolectricTestRunner::class)
class UserNetworkTest {
    /**
     * Re-reads the stub log up to 50 times, 100 ms apart (about 5 s), for the registration code
     * logged for this exact email; Regex.escape keeps the dots literal, and the helper throws if
     * no code appears.
     */
    private fun codeFor(email: String): String {
        repeat(50) {
            Regex("verify code for ${Regex.escape(email)} \\(reg\\): (\\d+)").find(TestStub.logFile.readText())
                ?.let { return it.groupValues[1] }
            Thread.sleep(100)
        }
        error("no verify code in stub log")
    }

    @Test
    fun registerLoginBackupLogout() = runBlocking {
        TestStub.start()
        val repository = UserRepository()
        // nanoTime makes the address unique, so each run registers a new account.
        val email = "user${System.nanoTime()}@test.example"

        assertTrue(repository.sendVerifyCode(email).isSuccess)
        assertEquals("验证码错误", repository.register(email, "secret", "udid", "wrong").exceptionOrNull()?.message)
        assertTrue(repository.register(email, "secret", "udid", codeFor(email)).isSuccess)

        assertEquals("账号或密码错误", repository.login(email, "bad", "udid").exceptionOrNull()?.message)
        val (token, loginEmail) = repository.login(email, "secret", "udid").getOrThrow()
        assertEquals(email, loginEmail)

        // The third element of the triple is the backup, which is null before any upload.
        assertNull(repository.getUserInfoWithBackup(token).getOrThrow().third)
        repository.uploadBackup(token, "ZW5jb2RlZA==").getOrThrow()
        assertEquals(Triple(token, email, "ZW5jb2RlZA=="), repository.getUserInfoWithBackup(token).getOrThrow())

        repository.logout(token).getOrThrow()
        // Once logged out, the same token must be rejected.
        assertTrue(repository.getUserInfoWithBackup(token).isFailure)
    }
}
