/*
 * Launches stubs/stub_server.py with python3 as a child process once per JVM. It waits until the
 * server writes its port to a log, then publishes the base URLs and the log path as system
 * properties. Later calls return the saved URL without starting anything.
 */
package com.lanlavia.android

import java.io.File

/**
 * 测试用：每个 JVM 只启动一次 stubs/stub_server.py，并把音乐接口和用户接口的地址都指向它
 */
object TestStub {
    /**
     * stub 的输出（端口、请求日志、验证码）写在这个文件里
     */
    val logFile: File get() = File(System.getProperty("lanlavia.stub.log"))

    /**
     * Serializes callers so two threads cannot both pass the check and start two servers.
     */
    @Synchronized
    fun start(): String {
        // 状态放在系统属性里，Robolectric 的不同类加载器也只会启动一次
        System.getProperty("lanlavia.stub.url")?.let { return it }
        val log = File.createTempFile("lanlavia-stub", ".log").apply { deleteOnExit() }
        // Port 0 lets the server pick a free port, which it writes as "port N". stderr is merged
        // into the same log.
        val process = ProcessBuilder("python3", "stubs/stub_server.py", "--port", "0")
            .redirectErrorStream(true)
            .redirectOutput(log)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        var port: String? = null
        // Polls up to 100 times, 100 ms apart (about 10 s), and stops early on a found port or a
        // dead process.
        for (i in 0 until 100) {
            port = Regex("port (\\d+)").find(log.readText())?.groupValues?.get(1)
            if (port != null || !process.isAlive) break
            Thread.sleep(100)
        }
        // Fails with the full log text if no port was found.
        checkNotNull(port) { "stub server did not start: ${log.readText()}" }
        val url = "http://127.0.0.1:$port/"
        System.setProperty("lanlavia.music.baseUrl", url)
        // The user API is served by the same stub under the user/ path.
        System.setProperty("lanlavia.user.baseUrl", url + "user/")
        System.setProperty("lanlavia.stub.log", log.absolutePath)
        System.setProperty("lanlavia.stub.url", url)
        return url
    }
}
