package com.drarevan.app.call

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.drarevan.app.notify.Notifier

/** 通话/会议进行中的前台服务:常驻通知,类型为麦克风(开摄像头时加摄像头)。 */
class CallForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val camera = intent?.getBooleanExtra(EXTRA_CAMERA, false) == true
        Notifier.ensureChannels(this)
        val n = NotificationCompat.Builder(this, Notifier.CH_KEEPALIVE)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(intent?.getStringExtra(EXTRA_TEXT) ?: "通话中")
            .setOngoing(true).setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .build()
        val started = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                if (camera) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                startForeground(ID, n, type)
            } else startForeground(ID, n)
        }.isSuccess
        if (!started) stopSelf()
        return START_NOT_STICKY
    }

    companion object {
        private const val ID = 4304
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_CAMERA = "camera"

        fun start(ctx: Context, text: String, camera: Boolean) {
            val intent = Intent(ctx, CallForegroundService::class.java)
                .putExtra(EXTRA_TEXT, text).putExtra(EXTRA_CAMERA, camera)
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent)
            }
        }

        fun stop(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, CallForegroundService::class.java)) }
        }
    }
}
