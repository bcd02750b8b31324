/*
 * Lists the playback modes together with their display labels.
 */
package com.lanlavia.android.data.model

/**
 * 播放模式，next() 按声明顺序循环
 */
enum class PlayMode(val displayName: String) {
    SEQUENTIAL("顺序播放"),
    REPEAT_ALL("列表循环"),
    SHUFFLE("随机播放"),
    REPEAT_ONE("单曲循环");

    /**
     * For example, REPEAT_ONE has ordinal 3, and (3 + 1) % 4 = 0 gives SEQUENTIAL.
     */
    fun next(): PlayMode = values()[(ordinal + 1) % values().size]
}
