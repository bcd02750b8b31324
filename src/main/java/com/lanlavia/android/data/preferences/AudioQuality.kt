/*
 * Lists the selectable audio qualities, each with a stored value, a display label and a file
 * extension; fromValue falls back to Q320K for unknown strings.
 */
package com.lanlavia.android.data.preferences

/**
 * 音质枚举
 */
enum class AudioQuality(
    val value: String,
    val label: String,
    val extension: String
) {
    Q128K("128k", "流畅 128K", "mp3"),
    Q320K("320k", "高品质 320K", "mp3"),
    FLAC("flac", "无损 FLAC", "flac"),
    FLAC24BIT("flac24bit", "Hi-Res FLAC", "flac");

    companion object {
        fun fromValue(value: String): AudioQuality {
            return entries.find { it.value == value } ?: Q320K
        }
    }
}
