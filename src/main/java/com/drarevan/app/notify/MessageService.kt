/*
 * Runs a foreground service that keeps an ongoing notification so the app stays alive in the
 * background. Callers go through the companion's start, refresh and stop. onStartCommand enters
 * the foreground first, then stops itself if no login token exists. The shared running flag lets
 * start skip a relaunch while the service is up.
 */
package com.drarevan.app.notify

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.drarevan.app.DrarevanApplication
import com.drarevan.app.data.TokenStore

/**
 * 前台服务: 用常驻通知保活,使 App 在后台也能及时收到消息和来电。
 * 无登录 token 或无法进入前台时自行停止。
 */
class MessageService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val started = runCatching {
            val notif = Notifier.keepAliveNotification(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(Notifier.KEEPALIVE_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else startForeground(Notifier.KEEPALIVE_ID, notif)
        }.isSuccess
        // If startForeground threw, the service is not in the foreground, so it stops and asks not
        // to be recreated.
        if (!started) { running = false; stopSelf(); return START_NOT_STICKY }
        // The token is checked only after startForeground, so the foreground requirement of
        // startForegroundService is met even on this early stop.
        if (TokenStore(this).token == null) { running = false; stopSelf(); return START_NOT_STICKY }
        running = true
        // 访问 appVm 以确保其已初始化。
        (application as? DrarevanApplication)?.appVm
        // START_STICKY lets the system recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        @Volatile var running: Boolean = false

        fun start(ctx: Context) {
            // A launch is skipped while running is true, whereas refresh always launches.
            if (running) return
            launch(ctx)
        }

        /** 不论是否已在运行都重新启动服务,以刷新常驻通知。 */
        fun refresh(ctx: Context) = launch(ctx)

        private fun launch(ctx: Context) {
            val intent = Intent(ctx, MessageService::class.java)
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent)
            }
        }

        fun stop(ctx: Context) {
            running = false
            runCatching { ctx.stopService(Intent(ctx, MessageService::class.java)) }
        }
    }
}
