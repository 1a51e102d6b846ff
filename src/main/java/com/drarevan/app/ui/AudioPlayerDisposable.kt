/*
 * Disposal hook for a MediaPlayer kept in a one-slot array shared with its creator; clearing the
 * slot keeps it from being released twice.
 */
package com.drarevan.app.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

// 组件销毁时释放播放器（忽略释放异常）并清空引用
internal class AudioPlayerDisposable(private val playerHolder: Array<MediaPlayer?>) :
    DisposableEffectResult {
    override fun dispose() {
        playerHolder[0]?.let { runCatching { it.release() } }
        playerHolder[0] = null
    }
}
