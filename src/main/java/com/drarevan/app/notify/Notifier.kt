/*
 * Builds and posts the app's notifications on three channels: an ongoing keep-alive one for the
 * foreground service, per-conversation message entries, and a heads-up incoming-call entry. Every
 * builder calls ensureChannels first, and message and call posting return early when canPost is
 * false. Taps reach MainActivity through PendingIntents whose actions and extras tell it what to
 * open. The reject button goes to CallActionReceiver, which calls cancelIncoming.
 */
package com.drarevan.app.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.drarevan.app.MainActivity

/**
 * 通知统一出口:
 *  - keepAliveNotification: 前台服务的常驻通知(xs_keepalive, IMPORTANCE_LOW/低噪声)
 *  - showMessage: 新消息通知(xs_messages, IMPORTANCE_DEFAULT, 按会话聚合)
 *  - showIncomingCall / cancelIncoming: 来电通知(xs_incoming_call, 高优先级 + fullScreenIntent)
 * Android 13+ 无 POST_NOTIFICATIONS 权限时,showMessage / showIncomingCall 经 canPost() 静默跳过。
 */
object Notifier {
    const val CH_KEEPALIVE = "xs_keepalive"
    const val CH_MESSAGES = "xs_messages"
    const val CH_INCOMING = "xs_incoming_call"

    /**
     * These are notification ids. All message notifications share MSG_ID and are told apart only
     * by their tag, which is the conversation key.
     */
    const val KEEPALIVE_ID = 4301
    const val INCOMING_ID = 4302
    private const val MSG_ID = 4303

    const val EXTRA_OPEN_CONV = "xs_open_conv"
    const val EXTRA_CALL_ACTION = "xs_call_action" // "show" | "accept"
    private const val ACTION_OPEN_CONV = "com.drarevan.app.OPEN_CONV"
    private const val ACTION_CALL_SHOW = "com.drarevan.app.CALL_SHOW"
    private const val ACTION_CALL_ACCEPT = "com.drarevan.app.CALL_ACCEPT"

    /**
     * FLAG_UPDATE_CURRENT makes a re-created PendingIntent with the same request code and a
     * matching intent carry the newest extras. FLAG_IMMUTABLE keeps holders from altering the
     * intent.
     */
    private const val PI_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    private fun nm(ctx: Context): NotificationManager =
        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** 创建常驻、消息与来电三个通知通道(仅 API 26+;已存在的跳过)。 */
    fun ensureChannels(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = nm(ctx)
        // Each channel is created only when missing, so repeated calls create nothing once all
        // three exist.
        if (mgr.getNotificationChannel(CH_KEEPALIVE) == null)
            mgr.createNotificationChannel(NotificationChannel(CH_KEEPALIVE, "后台连接", NotificationManager.IMPORTANCE_LOW).apply {
                description = "App 在后台时保持连接,才能及时收到消息和来电"
                setShowBadge(false); setSound(null, null); enableVibration(false)
            })
        if (mgr.getNotificationChannel(CH_MESSAGES) == null)
            mgr.createNotificationChannel(NotificationChannel(CH_MESSAGES, "新消息", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "好友和群聊的新消息"
                setShowBadge(true)
            })
        if (mgr.getNotificationChannel(CH_INCOMING) == null)
            mgr.createNotificationChannel(NotificationChannel(CH_INCOMING, "来电", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "语音/视频来电"
                setSound(null, null) // 通道本身不放声、不振动。
                enableVibration(false)
                // Public lock-screen visibility lets the caller's name show over the lock screen.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
    }

    /** 是否允许发通知(Android 13+ 须 POST_NOTIFICATIONS;<33 恒 true)。 */
    fun canPost(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** 把主 activity 拉到前台(NEW_TASK | SINGLE_TOP | CLEAR_TOP)。 */
    private fun mainIntent(ctx: Context): Intent =
        Intent(ctx, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )

    /** 前台服务常驻通知:点击回 App。 */
    fun keepAliveNotification(ctx: Context): Notification {
        ensureChannels(ctx)
        // Request code 0 is shared with showMessage, but the message intent sets an action and a
        // data URI, so the two PendingIntents do not collide.
        val pi = PendingIntent.getActivity(ctx, 0, mainIntent(ctx), PI_FLAGS)
        return NotificationCompat.Builder(ctx, CH_KEEPALIVE)
            .setSmallIcon(ctx.applicationInfo.icon)
            .setContentTitle("信枢正在接收消息")
            .setContentText("保持连接,及时收到新消息和来电")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false).setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(pi)
            .build()
    }

    /** 新消息送达系统通知:按会话聚合(notify 同 convKey tag 会原地更新,不堆叠)。count 驱动数字角标/正文前缀。 */
    fun showMessage(ctx: Context, convKey: String, title: String, body: String, count: Int) {
        if (!canPost(ctx)) return
        ensureChannels(ctx)
        // The data URI makes each conversation's intent distinct, so every conversation gets its
        // own PendingIntent although the request code is always 0. The extra carries the same key
        // for the activity to read.
        val open = mainIntent(ctx).setAction(ACTION_OPEN_CONV)
            .setData(Uri.parse("drarevan://conv/$convKey"))
            .putExtra(EXTRA_OPEN_CONV, convKey)
        val pi = PendingIntent.getActivity(ctx, 0, open, PI_FLAGS)
        // For example, count 3 and body hi give [3条] hi, while a count of 1 or less leaves the
        // body unchanged.
        val text = if (count > 1) "[${count}条] $body" else body
        val n = NotificationCompat.Builder(ctx, CH_MESSAGES)
            .setSmallIcon(ctx.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true).setNumber(count)
            .setWhen(System.currentTimeMillis()).setShowWhen(true)
            .setContentIntent(pi)
            .build()
        // Posting with tag convKey and the fixed MSG_ID replaces that conversation's earlier
        // notification instead of adding another. Failures from notify are swallowed.
        runCatching { nm(ctx).notify(convKey, MSG_ID, n) }
    }

    /** 取消某会话的消息通知。 */
    fun cancelMessage(ctx: Context, convKey: String) {
        runCatching { nm(ctx).cancel(convKey, MSG_ID) }
    }

    /** 取消所有会话消息通知。 */
    fun cancelAllMessages(ctx: Context) {
        runCatching {
            val mgr = nm(ctx)
            // Filtering the active notifications by MSG_ID leaves the keep-alive and call entries
            // alone. Cancelling by tag plus id removes each conversation's entry.
            mgr.activeNotifications.filter { it.id == MSG_ID }.forEach { mgr.cancel(it.tag, it.id) }
        }
    }

    /** 来电通知: 全屏意图 + 拒绝 + 接听按钮。 */
    fun showIncomingCall(ctx: Context, peerName: String, video: Boolean) {
        if (!canPost(ctx)) return
        ensureChannels(ctx)
        // 点正文/全屏 → 拉起主页(不自动接听)。
        val show = PendingIntent.getActivity(
            ctx, 1, mainIntent(ctx).setAction(ACTION_CALL_SHOW).putExtra(EXTRA_CALL_ACTION, "show"), PI_FLAGS,
        )
        // 「接听」按钮:拉起主页并带 accept 动作。
        val accept = PendingIntent.getActivity(
            ctx, 2, mainIntent(ctx).setAction(ACTION_CALL_ACCEPT).putExtra(EXTRA_CALL_ACTION, "accept"), PI_FLAGS,
        )
        // 「拒绝」按钮走 receiver 直接拒接(不拉起页面)。
        val reject = PendingIntent.getBroadcast(
            ctx, 3, Intent(ctx, CallActionReceiver::class.java).setAction(CallActionReceiver.ACTION_REJECT), PI_FLAGS,
        )
        val n = NotificationCompat.Builder(ctx, CH_INCOMING)
            .setSmallIcon(ctx.applicationInfo.icon)
            .setContentTitle(peerName)
            .setContentText(if (video) "邀请你视频通话" else "邀请你语音通话")
            .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOngoing(true).setAutoCancel(false)
            .setContentIntent(show)
            .setFullScreenIntent(show, true)
            .addAction(0, "拒绝", reject)
            .addAction(0, "接听", accept)
            .setTimeoutAfter(65000L)
            .build()
        runCatching { nm(ctx).notify(INCOMING_ID, n) }
    }

    fun cancelIncoming(ctx: Context) {
        // This removes only the call notification. Because that notification is ongoing and not
        // auto-cancel, it goes away only through this call or the timeout.
        runCatching { nm(ctx).cancel(INCOMING_ID) }
    }
}
