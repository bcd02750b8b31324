/*
 * Turns raw lyric text into a time-sorted list of LyricLine, accepting JSON lines with a "t" time
 * and a "c" array of "tx" pieces, and bracketed lines in either [mm:ss.xx] form or a
 * comma-separated tag whose first item is milliseconds. parseLyrics reads line by line and hands
 * bracketed lines to parseLrcLine, which decodes HTML entities in the text. shouldFilter drops any
 * line containing a credit keyword. After sorting, two adjacent lines with the same time become
 * one line, with the second as its translation.
 */
package com.lanlavia.android.data.parser

import android.text.Html
import android.util.Log
import com.lanlavia.android.screens.LyricLine
import org.json.JSONObject

/**
 * 歌词解析器
 */
object LyricsParser {
    // 需要过滤的关键词列表
    private val filterKeywords = listOf(
        "作词", "作曲", "编曲", "混音", "制作人", "出品", "推广", "企划",
        "监制", "出品人", "吉他", "贝斯", "鼓", "和声", "录音", "母带"
    )

    /**
     * 解析歌词文本
     * @param rawText 原始歌词文本
     * @return 解析后的歌词行列表
     */
    fun parseLyrics(rawText: String): List<LyricLine> {
        val lyrics = mutableListOf<LyricLine>()
        val lines = rawText.lines()
        
        lines.forEach { line ->
            val trimmedLine = line.trim()
            // 跳过空行和[翻译]标记
            if (trimmedLine.isEmpty() || trimmedLine == "[翻译]") {
                // Blank lines and the bare "[翻译]" marker carry no lyric and are dropped before any
                // parsing.
                return@forEach
            }

            // A failure on one line is logged below and only that line is lost; parsing of the
            // remaining lines continues.
            try {
                when {
                    // JSON格式的歌词行
                    trimmedLine.startsWith("{") && trimmedLine.contains("\"t\"") -> {
                        // For example, {"t":1500,"c":[{"tx":"a"},{"tx":"b"}]} gives
                        // LyricLine(1500, "ab"); a missing "t" reads as -1 and, like a missing
                        // "c", skips the line.
                        val json = JSONObject(trimmedLine)
                        val time = json.optLong("t", -1)
                        val content = json.optJSONArray("c")
                        
                        if (time >= 0 && content != null) {
                            buildString {
                                for (i in 0 until content.length()) {
                                    val item = content.getJSONObject(i)
                                    append(item.optString("tx", ""))
                                }
                            }.also { text ->
                                // 过滤包含关键词的歌词
                                if (text.isNotEmpty() && !shouldFilter(text)) {
                                    lyrics.add(LyricLine(time, text))
                                }
                            }
                        }
                    }
                    // LRC格式：[mm:ss.xx]歌词 或 [时间,...]歌词
                    trimmedLine.startsWith("[") && trimmedLine.contains("]") -> {
                        val lyric = parseLrcLine(trimmedLine)
                        if (lyric != null && !shouldFilter(lyric.text)) {
                            lyrics.add(lyric)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("LyricsParser", "解析歌词行失败: $trimmedLine", e)
            }
        }
        
        // 先按时间排序
        val sortedLyrics = lyrics.sortedBy { it.time }
        
        // 检查相邻的歌词行，如果时间匹配，就合并为原文与翻译
        val mergedLyrics = mutableListOf<LyricLine>()
        // sortedBy is stable, so among lines with equal times the one that came first in the input
        // stays first, becomes the original text, and the next becomes its translation; a third
        // line at the same time stays a separate single-language line.
        var i = 0
        while (i < sortedLyrics.size) {
            val currentLine = sortedLyrics[i]
            
            // 检查下一行是否存在且时间相同
            if (i + 1 < sortedLyrics.size && sortedLyrics[i + 1].time == currentLine.time) {
                val nextLine = sortedLyrics[i + 1]
                mergedLyrics.add(LyricLine(
                    time = currentLine.time,
                    text = currentLine.text,
                    translation = nextLine.text
                ))
                i += 2 // 跳过已合并的两行
            } else {
                // 单语歌词
                mergedLyrics.add(currentLine)
                i++
            }
        }
        
        return mergedLyrics
    }

    /**
     * 解析LRC格式的单行歌词
     */
    private fun parseLrcLine(line: String): LyricLine? {
        try {
            val endIndex = line.indexOf(']')
            if (endIndex == -1) return null
            
            val timeStr = line.substring(1, endIndex)
            val text = line.substring(endIndex + 1).trim()
            // Tags with nothing after the bracket, such as metadata lines like [ti:Title], return
            // null here and never reach time parsing.
            if (text.isEmpty()) return null

            // 解码HTML实体
            val decodedText = decodeHtmlEntities(text)

            return when {
                // 逗号分隔的时间标签：首项为毫秒时间
                timeStr.contains(",") -> {
                    // For "[1200,3000]hi(0,500,0)", the time is 1200 ms and the inline (a,b,c)
                    // tags are stripped, leaving "hi".
                    val time = timeStr.split(",")[0].toLongOrNull() ?: return null
                    // 移除行内时间标签 (int,int,int)
                    val cleanText = decodedText.replace(Regex("\\(\\d+,\\d+,\\d+\\)"), "").trim()
                    if (cleanText.isEmpty()) return null
                    LyricLine(time, cleanText)
                }
                // 普通LRC格式：mm:ss.xx
                else -> {
                    // Anything other than exactly one colon with integer minutes and seconds
                    // yields null; "[01:02.5]" gives 60000 + 2000 + 500 = 62500 ms.
                    val time = timeStr.split(":").let { parts ->
                        if (parts.size != 2) return null
                        val minutes = parts[0].toIntOrNull() ?: return null
                        val secondsParts = parts[1].split(".")
                        val seconds = secondsParts[0].toIntOrNull() ?: return null
                        val millis = if (secondsParts.size > 1) {
                            // The fraction is padded or cut to three digits, so "5" becomes 500,
                            // "34" becomes 340 and "3456" becomes 345 milliseconds.
                            secondsParts[1].padEnd(3, '0').take(3).toIntOrNull() ?: 0
                        } else 0
                        
                        minutes * 60 * 1000L + seconds * 1000L + millis
                    }
                    LyricLine(time, decodedText)
                }
            }
        } catch (e: Exception) {
            Log.e("LyricsParser", "解析LRC行失败: $line", e)
            return null
        }
    }

    /**
     * 检查是否应该过滤该行
     */
    private fun shouldFilter(text: String): Boolean {
        // This is a plain substring match, so a single-character keyword such as "鼓" removes every
        // line that contains it anywhere.
        return filterKeywords.any { keyword ->
            text.contains(keyword)
        }
    }

    /**
     * 解码HTML实体
     */
    private fun decodeHtmlEntities(text: String): String {
        return try {
            // Tags in the text are also interpreted and dropped, not only entities; on failure the
            // text is returned unchanged.
            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString()
        } catch (e: Exception) {
            Log.e("LyricsParser", "解码HTML实体失败: $text", e)
            text
        }
    }
}
