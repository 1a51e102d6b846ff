/*
 * Keeps the signed-in session and the remembered login in one SharedPreferences file opened in
 * private mode, and each property reads or writes its own key on every access. Setters use apply,
 * so a write is queued and not committed before the setter returns. clearSession drops only the
 * five session keys and keeps the saved credentials, while clear wipes every key, including the
 * remember flag.
 */
package com.drarevan.app.data

import android.content.Context
import android.content.SharedPreferences

class TokenStore(context: Context) {
    private val sp = context.getSharedPreferences("xs_auth", Context.MODE_PRIVATE)

    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    /**
     * Reads as 0 when no id has been stored.
     */
    var selfId: Int
        get() = sp.getInt("self_id", 0)
        set(v) = sp.edit().putInt("self_id", v).apply()

    var selfUsername: String?
        get() = sp.getString("self_username", null)
        set(v) = sp.edit().putString("self_username", v).apply()

    var selfDisplayName: String?
        get() = sp.getString("self_display_name", null)
        set(v) = sp.edit().putString("self_display_name", v).apply()

    var selfAvatarUrl: String?
        get() = sp.getString("self_avatar_url", null)
        set(v) = sp.edit().putString("self_avatar_url", v).apply()

    var savedUsername: String?
        get() = sp.getString("saved_username", null)
        set(v) = sp.edit().putString("saved_username", v).apply()

    var savedPassword: String?
        get() = sp.getString("saved_password", null)
        set(v) = sp.edit().putString("saved_password", v).apply()

    /**
     * Reads as true until a value has been written.
     */
    var rememberPassword: Boolean
        get() = sp.getBoolean("remember_pwd", true)
        set(v) = sp.edit().putBoolean("remember_pwd", v).apply()

    // 仅清会话：保留「记住我」保存的账号密码
    fun clearSession() {
        sp.edit()
            .remove("token").remove("self_id").remove("self_username")
            .remove("self_display_name").remove("self_avatar_url").apply()
    }

    fun clear() = sp.edit().clear().apply()
}
