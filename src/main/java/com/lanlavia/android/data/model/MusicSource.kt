/*
 * Lists three music sources, each pairing a lookup key with a display name.
 */
package com.lanlavia.android.data.model

enum class MusicSource(
    val sourceName: String,
    val displayName: String
) {
    NETEASE("netease", "网易云音乐"),
    KUWO("kuwo", "酷我音乐"),
    QQ("qq", "QQ音乐");

    companion object {
        /**
         * Returns null when no sourceName matches exactly, so matching is case-sensitive.
         */
        fun fromSourceName(name: String): MusicSource? {
            return values().find { it.sourceName == name }
        }
    }
}
