/*
 * Turns CloudBackupData into a text payload and back, with decode undoing the steps of encode:
 * JSON via Gson, then Base64, then JavaScript-style percent-encoding. encode and decode share only
 * the Gson instance. decode also accepts payloads that contain whitespace, that lack the outer
 * percent layer, or whose Base64 body is itself percent-encoded. Any failure while decoding yields
 * null rather than an exception.
 */
package com.lanlavia.android.utils

import android.util.Base64
import com.google.gson.Gson
import com.lanlavia.android.data.model.CloudBackupData
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

object CloudBackupEncoder {
    private val gson = Gson()

    /**
     * encodeURIComponent followed by percentDecodeToBytes gives back the JSON's UTF-8 bytes, so
     * the Base64 text holds plain JSON, and the last pass escapes +, / and =. Example: "{" becomes
     * "%7B", then byte 0x7B, then "ew==", then "ew%3D%3D".
     */
    fun encode(data: CloudBackupData): String {
        val json = gson.toJson(data)
        // encodeURIComponent -> btoa -> encodeURIComponent
        // 1. encodeURIComponent
        val encodedJson = encodeURIComponent(json)
        // 2. btoa (Base64 encode)
        val base64 = Base64.encodeToString(percentDecodeToBytes(encodedJson), Base64.NO_WRAP)
        // 3. encodeURIComponent
        return encodeURIComponent(base64)
    }

    fun decode(encodedData: String): CloudBackupData? {
        return try {
            // 1. 解码之前，先移除所有空格、回车、换行
            val cleanPayload = encodedData.replace(Regex("\\s"), "")
            // 2. 如果包含 URI 编码字符，先 decodeURIComponent，否则直接进入 Base64 处理
            val decodedStep1 = if (cleanPayload.contains("%")) {
                // URLDecoder also turns a raw '+' into a space, so '+' in the Base64 text must
                // arrive as %2B, as encode writes it.
                URLDecoder.decode(cleanPayload, StandardCharsets.UTF_8.name())
            } else {
                cleanPayload
            }
            // 3. Base64 解码
            val base64Bytes = Base64.decode(decodedStep1, Base64.DEFAULT)
            // 4. 尝试转回字符串
            // 我们需要判断解码出来的到底是 Percent-Encoded 字符串还是最终的 JSON
            val textResult = String(base64Bytes, StandardCharsets.UTF_8)
            val finalJson = if (textResult.startsWith("{") || textResult.startsWith("[")) {
                textResult
            } else {
                // 如果解码出来的仍然是编码过的字符串（如 %7B...）
                URLDecoder.decode(textResult, StandardCharsets.UTF_8.name())
            }

            // An exception from any step, such as bad Base64, a malformed escape or invalid JSON,
            // is caught below and ends as null.
            gson.fromJson(finalJson, CloudBackupData::class.java)
        } catch (e: Exception) {
            // 打印完整的堆栈
            e.printStackTrace()
            null
        }
    }

    /**
     * 将百分号编码的 URL 安全字符串解码为字节数组
     */
    private fun percentDecodeToBytes(input: String): ByteArray {
        val outputStream = ArrayList<Byte>()
        var i = 0
        while (i < input.length) {
            // A '%' counts as an escape only when two more characters follow. A trailing "%4" or
            // invalid hex such as "%ZZ" keeps the '%' as a literal byte, and scanning resumes at
            // the next character.
            if (input[i] == '%' && i + 2 < input.length) {
                val hex = input.substring(i + 1, i + 3)
                try {
                    outputStream.add(hex.toInt(16).toByte())
                    i += 3
                } catch (e: Exception) {
                    outputStream.add(input[i].code.toByte())
                    i++
                }
            } else {
                // Other characters are stored as their low eight bits, which is exact for the
                // ASCII output of encodeURIComponent.
                outputStream.add(input[i].code.toByte())
                i++
            }
        }
        return outputStream.toByteArray()
    }

    /**
     * 将字节数组编码为百分号编码的字符串
     */
    private fun bytesToPercentEncoded(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in bytes) {
            val i = b.toInt() and 0xFF
            sb.append("%").append(Integer.toHexString(i).uppercase(Locale.ROOT).padStart(2, '0'))
        }
        return sb.toString()
    }

    // 实现 JavaScript 的 encodeURIComponent
    private fun encodeURIComponent(input: String): String {
        val sb = StringBuilder()
        // 使用 UTF-8 字节来计算百分比编码
        for (b in input.toByteArray(StandardCharsets.UTF_8)) {
            // Masking to 0..255 puts every byte of a multi-byte UTF-8 character (0x80 and up)
            // outside the kept ranges, so "é" (C3 A9) becomes "%C3%A9".
            val i = b.toInt() and 0xFF
            val c = i.toChar()

            // 仅保留 A-Z a-z 0-9 - _ . ! ~ * ' ( )
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' ||
                setOf('-', '_', '.', '!', '~', '*', '\'', '(', ')').contains(c)) {
                sb.append(c)
            } else {
                // 其余字符转为 %XX (大写)
                sb.append("%")
                // padStart keeps two digits for small values: a newline, 0x0A, gives "a", then
                // "A", then "%0A".
                sb.append(Integer.toHexString(i).uppercase(Locale.ROOT).padStart(2, '0'))
            }
        }
        return sb.toString()
    }
}
