/*
 * Records microphone audio into a timestamped .m4a file in the app cache, one recording at a time.
 * start builds the recorder and saves the recorder, the file and the start time. stop or cancel
 * then clears that state and releases the recorder. A second start before that returns false. A
 * failed or too-short recording has its file deleted.
 */
package com.drarevan.app.data

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

// 语音录制：MediaRecorder → AAC/M4A
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outFile: File? = null
    private var startedAt = 0L

    // 返回 true 表示已开始录制
    fun start(): Boolean {
        if (recorder != null) return false
        val f = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        // API 31 and later use the constructor that takes a context. Older versions fall back to
        // the deprecated no-argument constructor.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64000)
            r.setAudioSamplingRate(44100)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            outFile = f
            startedAt = System.currentTimeMillis()
            return true
        } catch (e: Exception) {
            // Releases the half-built recorder and removes the partial file, so a later start
            // begins from an idle state.
            runCatching { r.release() }
            f.delete()
            recorder = null
            outFile = null
            return false
        }
    }

    // 停止并返回 文件 + 时长（秒）。停止失败或 < 0.8s 时丢弃文件并返回 null
    fun stop(): Pair<File, Int>? {
        val r = recorder ?: return null
        val f = outFile
        val ms = System.currentTimeMillis() - startedAt
        // State is cleared before stopping, so a later stop or cancel returns early even if
        // stopping throws.
        recorder = null
        outFile = null
        var ok = true
        try { r.stop() } catch (_: Exception) { ok = false }
        runCatching { r.release() }
        if (!ok || f == null || ms < 800) { f?.delete(); return null }
        // Rounds up to whole seconds. For example, 800 ms gives 1 and 1001 ms gives 2.
        return f to ((ms + 999) / 1000).toInt().coerceAtLeast(1)
    }

    fun cancel() {
        val r = recorder ?: return
        recorder = null
        runCatching { r.stop() }
        runCatching { r.release() }
        outFile?.delete()
        outFile = null
    }
}
