/*
 * Handles the reject tap on the incoming-call notification by clearing that notification, then
 * asking the application's appVm to decline the call.
 */
package com.drarevan.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.drarevan.app.DrarevanApplication

/**
 * 接收来电通知上的「拒绝」动作 PendingIntent.getBroadcast(FLAG_IMMUTABLE)。
 * 仅处理带自家 action 的 Intent;先清掉来电通知,再交给 AppVm 拒接。
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_REJECT) return
        // The notification is cleared first, so it disappears even if the application cast or
        // appVm yields null.
        Notifier.cancelIncoming(context)
        (context.applicationContext as? DrarevanApplication)?.appVm?.rejectIncomingFromNotification()
    }

    companion object {
        const val ACTION_REJECT = "com.drarevan.app.CALL_REJECT"
    }
}
