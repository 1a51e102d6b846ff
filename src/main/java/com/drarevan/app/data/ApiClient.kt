/*
 * Wraps the chat server's HTTP API in suspend functions that return parsed model objects or throw
 * ApiException. Nearly every JSON endpoint goes through call, which runs a blocking OkHttp request
 * on Dispatchers.IO, adds the X-Client header and, when asked, the bearer token from
 * tokenProvider, then turns the response body into a JSONObject. Binary uploads build their own
 * requests but repeat the same header, token and error handling, and the APK download uses the
 * separate long-timeout downloadHttp client. The parseUser, parseGroup, optStr and toUsers helpers
 * map JSON fields to model objects, with fallbacks for missing or null fields.
 */
package com.drarevan.app.data

import android.os.Build
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 轻量 HTTP 客户端（OkHttp）：带请求头 + 解析 JSON。 */
class ApiClient(
    internal val baseUrl: String = serverBase("https://chat.example"),
    private val tokenProvider: () -> String?,
) {
    /**
     * A single default-configured OkHttp client that call and the upload methods share, so
     * requests reuse its connection pool.
     */
    private val http = OkHttpClient()
    /**
     * The content type for every JSON POST body built by call.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // 客户端签名：在 X-Client 请求头里标识「型号 / 系统 / App 版本」。
    internal val clientHeader: String = "model=${Build.MODEL}; os=Android ${Build.VERSION.RELEASE}; app=1.0.4"

    /**
     * Sends one JSON request and returns the response object. Any non-2xx status throws
     * ApiException, which carries the server's "error" text or a fallback that includes the status
     * code. An empty or unparseable body becomes an empty JSONObject, so callers that use
     * getString or getJSONObject get a JSONException rather than an ApiException when a field is
     * missing.
     */
    private suspend fun call(method: String, path: String, body: JSONObject?, auth: Boolean): JSONObject =
        withContext(Dispatchers.IO) {
            // The path is appended to baseUrl as given, so callers must encode any query values
            // themselves, as searchUsers and getWalletNonce do.
            val req = Request.Builder().url(baseUrl + path).header("X-Client", clientHeader).apply {
                // A POST with a null body still sends "{}". Any method other than "POST" is sent
                // as a GET.
                if (method == "POST") post((body ?: JSONObject()).toString().toRequestBody(jsonType))
                else get()
                // The token is read at request time, so a new token takes effect on the next call.
                // When auth is false, or the provider returns null, no Authorization header is
                // sent.
                if (auth) tokenProvider()?.let { header("Authorization", "Bearer $it") }
            }.build()
            // execute blocks until the response arrives, which is why the request runs inside
            // withContext(Dispatchers.IO). use closes the response even when the body parse or the
            // throw below fails.
            http.newCall(req).execute().use { res ->
                val json = res.body?.string().orEmpty().let { s ->
                    if (s.isNotEmpty()) runCatching { JSONObject(s) }.getOrDefault(JSONObject()) else JSONObject()
                }
                // The error body is parsed before the status check so that the server's own
                // message can reach the user.
                if (!res.isSuccessful) throw ApiException(json.optString("error", "请求失败(${res.code})"))
                json
            }
        }

    // ---- auth ----
    suspend fun register(username: String, password: String, inviteCode: String, deviceFingerprint: String): AuthResult {
        // Registration is unauthenticated. The returned token and user come straight from the
        // response, and a missing "token" or "user" throws JSONException.
        val o = call("POST", "/api/register", JSONObject()
            .put("username", username).put("password", password).put("invite_code", inviteCode)
            .put("device_fingerprint", deviceFingerprint), false)
        return AuthResult(o.getString("token"), parseUser(o.getJSONObject("user")))
    }

    /** 登录：成功 → Success；开了 TOTP → TotpRequired（需再调 loginTotp）；被拒 → 抛 ApiException。 */
    suspend fun login(username: String, password: String): LoginOutcome {
        // Login sends no Authorization header, since no token exists yet.
        val o = call("POST", "/api/login", JSONObject().put("username", username).put("password", password), false)
        // When the server sets totp_required, it returns a "pending" value in place of a token,
        // and that value must be passed to loginTotp together with the user's code.
        return if (o.optBoolean("totp_required", false)) {
            LoginOutcome.TotpRequired(o.getString("pending"))
        } else {
            LoginOutcome.Success(AuthResult(o.getString("token"), parseUser(o.getJSONObject("user"))))
        }
    }

    /** 第二步：用 pending + 验证码换取真正 token。 */
    suspend fun loginTotp(pending: String, code: String): AuthResult {
        // Completes the second login step that login or verifyWallet began when they returned
        // TotpRequired.
        val o = call("POST", "/api/login/totp", JSONObject().put("pending", pending).put("code", code), false)
        return AuthResult(o.getString("token"), parseUser(o.getJSONObject("user")))
    }

    /**
     * A missing "enabled" field is read as TOTP being off.
     */
    suspend fun totpStatus(): Boolean = call("GET", "/api/totp", null, true).optBoolean("enabled", false)

    /** 好友添加权限，缺省为 verify。 */
    suspend fun getFriendPermission(): String =
        call("GET", "/api/settings", null, true).optString("friend_permission", "verify").ifEmpty { "verify" }
    /**
     * Whatever string is passed goes to the server unchecked; getFriendPermission reads the value
     * back.
     */
    suspend fun setFriendPermission(v: String) { call("POST", "/api/settings", JSONObject().put("friend_permission", v), true) }
    suspend fun totpSetup(): TotpSetup {
        // Sends an empty JSON body. The secret and otpauth values let the user register an
        // authenticator, and totpEnable then confirms it with a code.
        val o = call("POST", "/api/totp/setup", JSONObject(), true)
        return TotpSetup(o.getString("secret"), o.getString("otpauth"))
    }
    /**
     * Both totpEnable and totpDisable need a current code, and a rejected code comes back as
     * ApiException through call.
     */
    suspend fun totpEnable(code: String) { call("POST", "/api/totp/enable", JSONObject().put("code", code), true) }
    suspend fun totpDisable(code: String) { call("POST", "/api/totp/disable", JSONObject().put("code", code), true) }

    /**
     * The nonce request is unauthenticated and URL-encodes the address. The returned message is
     * what the wallet signs before verifyWallet is called.
     */
    suspend fun getWalletNonce(address: String): WalletNonce {
        val o = call("GET", "/api/auth/wallet/nonce?address=" + URLEncoder.encode(address, "UTF-8"), null, false)
        return WalletNonce(o.getString("nonce"), o.getString("message"))
    }

    /**
     * Posts the signed message and returns the same two outcomes as login, including the TOTP
     * second step.
     */
    suspend fun verifyWallet(address: String, message: String, signature: String, deviceFingerprint: String): LoginOutcome {
        val o = call("POST", "/api/auth/wallet/verify", JSONObject()
            .put("address", address).put("message", message).put("signature", signature)
            .put("device_fingerprint", deviceFingerprint), false)
        // Branches exactly as login does: a "pending" value leads to TotpRequired, otherwise token
        // plus user leads to Success.
        return if (o.optBoolean("totp_required", false)) {
            LoginOutcome.TotpRequired(o.getString("pending"))
        } else {
            LoginOutcome.Success(AuthResult(o.getString("token"), parseUser(o.getJSONObject("user"))))
        }
    }

    /**
     * Any response content is ignored, so callers that need the new name should call me to refresh
     * the user.
     */
    suspend fun updateProfile(displayName: String) {
        call("POST", "/api/user/profile", JSONObject().put("display_name", displayName), true)
    }

    /** 二进制上传头像，返回头像 URL。 */
    suspend fun uploadAvatar(bytes: ByteArray): String = withContext(Dispatchers.IO) {
        // Builds the request by hand because the body is raw JPEG bytes rather than JSON. The
        // token is always attached when the provider has one.
        val req = Request.Builder().url("$baseUrl/api/me/avatar").header("X-Client", clientHeader)
            .post(bytes.toRequestBody("image/jpeg".toMediaType())).apply {
                // The token is added only when the provider returns one, just as call does for
                // authenticated requests.
                tokenProvider()?.let { header("Authorization", "Bearer $it") }
            }.build()
        // The parse and error steps match call, with an avatar-specific fallback message.
        http.newCall(req).execute().use { res ->
            val json = res.body?.string().orEmpty().let { s ->
                if (s.isNotEmpty()) runCatching { JSONObject(s) }.getOrDefault(JSONObject()) else JSONObject()
            }
            // A non-2xx status throws with the server's "error" text, or the fallback that carries
            // the status code.
            if (!res.isSuccessful) throw ApiException(json.optString("error", "头像上传失败(${res.code})"))
            // A successful response without a usable avatar_url (missing, JSON null or empty) is
            // still treated as a failure.
            json.optStr("avatar_url") ?: throw ApiException("头像上传失败")
        }
    }

    /** 修改登录密码（需旧密码）。 */
    suspend fun changePassword(oldPwd: String, newPwd: String) {
        // A wrong old password comes back as a non-2xx status, which call turns into ApiException.
        call("POST", "/api/user/password", JSONObject().put("old_password", oldPwd).put("new_password", newPwd), true)
    }

    // ---- friends ----
    suspend fun searchUsers(q: String): List<User> {
        // URL-encodes the query so that spaces and non-ASCII text survive in the query string.
        val json = call("GET", "/api/users/search?q=" + URLEncoder.encode(q, "UTF-8"), null, true)
        // A missing "results" array throws JSONException rather than returning an empty list.
        return json.getJSONArray("results").toUsers()
    }
    /**
     * ref is sent as "to_ref" without being checked here. An empty message is still sent as an
     * empty string.
     */
    suspend fun sendFriendRequest(ref: String, message: String = "") {
        call("POST", "/api/friends/request", JSONObject().put("to_ref", ref).put("message", message), true)
    }
    /**
     * Each request needs id, from_id and username. The display name falls back to the username
     * when the field is missing.
     */
    suspend fun incomingRequests(): List<IncomingRequest> {
        val arr = call("GET", "/api/friends/requests", null, true).getJSONArray("requests")
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            IncomingRequest(o.getInt("id"), o.getInt("from_id"), o.getString("username"),
                o.optString("display_name", o.getString("username")), o.optString("message", ""), o.optStr("avatar_url"))
        }
    }
    /**
     * request_id is the id field taken from incomingRequests.
     */
    suspend fun respondRequest(requestId: Int, accept: Boolean) {
        call("POST", "/api/friends/respond", JSONObject().put("request_id", requestId).put("accept", accept), true)
    }
    /**
     * Unlike the other list calls, a missing "sent" array is read as an empty list.
     */
    suspend fun sentRequests(): List<User> =
        call("GET", "/api/friends/sent", null, true).optJSONArray("sent").let { it ?: JSONArray() }.toUsers()
    /**
     * An empty remark is sent as is. friends later reads an empty remark back as null.
     */
    suspend fun setRemark(friendId: Int, remark: String) {
        call("POST", "/api/friends/remark", JSONObject().put("friend_id", friendId).put("remark", remark), true)
    }
    suspend fun removeFriend(friendId: Int) {
        call("POST", "/api/friends/remove", JSONObject().put("friend_id", friendId), true)
    }
    suspend fun blockUser(userId: Int) {
        call("POST", "/api/friends/block", JSONObject().put("user_id", userId), true)
    }
    suspend fun unblockUser(userId: Int) {
        call("POST", "/api/friends/unblock", JSONObject().put("user_id", userId), true)
    }
    /**
     * Each blocked entry must parse as a full user; a missing id or username throws.
     */
    suspend fun blockedList(): List<User> {
        val arr = call("GET", "/api/friends/blocked", null, true).getJSONArray("blocked")
        return (0 until arr.length()).map { parseUser(arr.getJSONObject(it)) }
    }
    /**
     * Useful for refreshing the cached user after a profile or avatar change.
     */
    suspend fun me(): User = parseUser(call("GET", "/api/me", null, true).getJSONObject("user"))
    /**
     * Every friend entry is parsed as a User, and then the remark is taken from the same object.
     */
    suspend fun friends(): List<User> {
        val arr = call("GET", "/api/friends", null, true).getJSONArray("friends")
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            val u = parseUser(o)
            // "remark" 为 JSON null 或空串时取 null
            val remark = if (o.isNull("remark")) null else o.optString("remark").takeIf { s -> s.isNotEmpty() }
            u.copy(remark = remark)
        }
    }

    // ---- groups ----
    suspend fun createGroup(name: String, memberIds: List<Int>): Group {
        // memberIds are sent as a JSON array of integers. An empty list still creates the group
        // with the creator as the only member.
        val o = call("POST", "/api/groups", JSONObject().put("name", name)
            .put("member_ids", JSONArray().apply { memberIds.forEach { put(it) } }), true)
        return parseGroup(o.getJSONObject("group"))
    }
    suspend fun myGroups(): List<Group> {
        val arr = call("GET", "/api/groups", null, true).getJSONArray("groups")
        return (0 until arr.length()).map { parseGroup(arr.getJSONObject(it)) }
    }
    /**
     * Reads the member list together with group-wide flags. The server sends muted and all_muted
     * as integers, and only the value 1 counts as true.
     */
    suspend fun groupMembers(groupId: Int): GroupMembersInfo {
        val o = call("GET", "/api/groups/members?group_id=$groupId", null, true)
        val arr = o.getJSONArray("members")
        val members = (0 until arr.length()).map {
            val m = arr.getJSONObject(it)
            GroupMember(
                id = m.getInt("id"),
                username = m.getString("username"),
                displayName = m.optString("display_name", m.getString("username")),
                role = m.optString("role", "member"),
                muted = m.optInt("muted", 0) == 1,
                avatarUrl = m.optStr("avatar_url"),
            )
        }
        // my_role defaults to "member" when the server leaves it out.
        return GroupMembersInfo(
            members = members,
            allMuted = o.optInt("all_muted", 0) == 1,
            myRole = o.optString("my_role", "member"),
        )
    }
    suspend fun leaveGroup(groupId: Int) {
        call("POST", "/api/groups/leave", JSONObject().put("group_id", groupId), true)
    }
    /**
     * The admin flag is sent as a JSON boolean, and the same call grants or revokes the role.
     */
    suspend fun setGroupAdmin(groupId: Int, userId: Int, admin: Boolean) {
        call("POST", "/api/groups/set_admin", JSONObject()
            .put("group_id", groupId).put("user_id", userId).put("admin", admin), true)
    }
    suspend fun removeGroupMember(groupId: Int, userId: Int) {
        call("POST", "/api/groups/remove_member", JSONObject()
            .put("group_id", groupId).put("user_id", userId), true)
    }
    /**
     * Member mute and group-wide mute share one endpoint. A per-member request includes user_id
     * and "muted", and muteGroupAll sends only "all_muted".
     */
    suspend fun muteGroupMember(groupId: Int, userId: Int, muted: Boolean) {
        call("POST", "/api/groups/mute", JSONObject()
            .put("group_id", groupId).put("user_id", userId).put("muted", muted), true)
    }
    suspend fun muteGroupAll(groupId: Int, allMuted: Boolean) {
        call("POST", "/api/groups/mute", JSONObject()
            .put("group_id", groupId).put("all_muted", allMuted), true)
    }

    // ---- image / moments ----
    /** 二进制上传图片，返回 image_id。 */
    suspend fun uploadImage(bytes: ByteArray, mime: String): Int =
        uploadImageWithUrl(bytes, mime).first

    /** 上传图片并一并返回服务端给出的 url，拿不到为空串。 */
    suspend fun uploadImageWithUrl(bytes: ByteArray, mime: String): Pair<Int, String> = withContext(Dispatchers.IO) {
        // The image bytes are sent raw, and mime becomes the Content-Type. toMediaType throws on a
        // malformed mime string.
        val req = Request.Builder().url("$baseUrl/api/upload").header("X-Client", clientHeader)
            .post(bytes.toRequestBody(mime.toMediaType())).apply {
                tokenProvider()?.let { header("Authorization", "Bearer $it") }
            }.build()
        // The same parse and error steps as call, with an upload-specific fallback message.
        http.newCall(req).execute().use { res ->
            val json = res.body?.string().orEmpty().let { s ->
                if (s.isNotEmpty()) runCatching { JSONObject(s) }.getOrDefault(JSONObject()) else JSONObject()
            }
            if (!res.isSuccessful) throw ApiException(json.optString("error", "上传失败(${res.code})"))
            // image_id is required and its absence throws JSONException. url is optional and
            // becomes "" when missing.
            json.getInt("image_id") to json.optString("url", "")
        }
    }

    /** 上传图片并给出完整 url：服务端未返回 url 时回退到 /api/image?id=N，相对地址补上 baseUrl。 */
    suspend fun uploadImageMessage(bytes: ByteArray, mime: String): String {
        // The url here may be empty, relative or absolute.
        val (id, url) = uploadImageWithUrl(bytes, mime)
        // Example: with an empty url and id 42, u becomes "/api/image?id=42", and the return value
        // is baseUrl followed by that path.
        val u = url.ifEmpty { "/api/image?id=$id" }
        // The "http" prefix test covers both http and https, so an absolute url from the server is
        // returned unchanged.
        return if (u.startsWith("http")) u else baseUrl + u
    }

    /** 上传任意文件，返回 (可下载 url, 原文件名, 字节数)。
     *  原文件名经 URL 编码后放在 x-file-name 头。 */
    suspend fun uploadFile(bytes: ByteArray, name: String, mime: String): Triple<String, String, Long> = withContext(Dispatchers.IO) {
        // The file name goes in a header rather than the body, and it is URL-encoded because
        // header values cannot carry arbitrary Unicode.
        val req = Request.Builder().url("$baseUrl/api/file").header("X-Client", clientHeader)
            .post(bytes.toRequestBody(mime.toMediaType()))
            .header("x-file-name", URLEncoder.encode(name, "UTF-8")).apply {
                tokenProvider()?.let { header("Authorization", "Bearer $it") }
            }.build()
        http.newCall(req).execute().use { res ->
            val json = res.body?.string().orEmpty().let { s ->
                if (s.isNotEmpty()) runCatching { JSONObject(s) }.getOrDefault(JSONObject()) else JSONObject()
            }
            // A non-2xx status throws with the server's error text or a fallback that includes the
            // code.
            if (!res.isSuccessful) throw ApiException(json.optString("error", "上传失败(${res.code})"))
            // The server url is always treated as relative and prefixed with baseUrl. The name
            // falls back to the local name, and a missing size becomes 0.
            Triple("$baseUrl${json.getString("url")}", json.optString("name", name), json.optLong("size"))
        }
    }
    suspend fun postMoment(text: String, imageId: Int?) {
        // The text is always sent, even when it is empty.
        val body = JSONObject().put("text", text)
        // image_id is left out entirely for a text-only moment; it comes from uploadImage.
        imageId?.let { body.put("image_id", it) }
        call("POST", "/api/moments", body, true)
    }
    /**
     * Builds each moment from its author object, its optional comments array and its counters. A
     * missing author or id throws, and the remaining fields have fallbacks.
     */
    suspend fun feed(): List<Moment> {
        val arr = call("GET", "/api/moments", null, true).getJSONArray("moments")
        return (0 until arr.length()).map {
            val m = arr.getJSONObject(it)
            val a = m.getJSONObject("author")
            val carr = m.optJSONArray("comments")
            // A missing comments array yields an empty list rather than an error.
            val comments = if (carr == null) emptyList<MomentComment>() else (0 until carr.length()).map { ci ->
                val c = carr.getJSONObject(ci)
                // The comment author name falls back to a fixed default, but id, author_id and
                // text are required.
                MomentComment(c.getInt("id"), c.getInt("author_id"),
                    c.optString("author_name", "用户"), c.getString("text"))
            }
            // The author name tries display_name, then username, then the same default. Text that
            // is null or empty becomes null, so the UI can tell an image-only post.
            Moment(
                id = m.getInt("id"), authorId = a.getInt("id"),
                authorName = a.optString("display_name", a.optString("username", "用户")),
                authorAvatarUrl = a.optStr("avatar_url"),
                text = if (m.isNull("text")) null else m.optString("text").takeIf { t -> t.isNotEmpty() },
                imageUrl = m.optStr("image_url")?.let { u -> "$baseUrl$u" }, // 相对路径，补上 baseUrl
                createdAt = m.optLong("created_at"),
                likeCount = m.optInt("like_count", 0), likedByMe = m.optBoolean("liked_by_me", false),
                comments = comments,
            )
        }
    }
    /**
     * like=false removes a like, so one call covers both directions.
     */
    suspend fun likeMoment(momentId: Int, like: Boolean) {
        call("POST", "/api/moments/like", JSONObject().put("moment_id", momentId).put("like", like), true)
    }
    suspend fun commentMoment(momentId: Int, text: String) {
        call("POST", "/api/moments/comment", JSONObject().put("moment_id", momentId).put("text", text), true)
    }
    suspend fun deleteMoment(momentId: Int) {
        call("POST", "/api/moments/delete", JSONObject().put("moment_id", momentId), true)
    }

    // ---- ice ----
    suspend fun iceServersRaw(): JSONArray = call("GET", "/api/ice", null, true).getJSONArray("iceServers")

    // ---- app config（服务端下发宵禁 / 公告）----
    /** 拉 /api/app/config（不鉴权）。拉不到返回 null。 */
    suspend fun appConfig(): AppConfig? = runCatching { call("GET", "/api/app/config", null, false) }.getOrNull()?.let { o ->
        AppConfig(
            curfew = o.optJSONObject("curfew")?.let { c ->
                Curfew(c.optBoolean("enabled", false), c.optInt("start", 0), c.optInt("end", 0), c.optString("msg", "当前时段暂停发送消息"))
            },
            announcement = if (o.isNull("announcement")) "" else o.optString("announcement", ""),
            announcementTitle = o.optString("announcementTitle", "公告"),
        )
    }

    /** 拉 /api/app/version（不鉴权）。拉不到或缺少 android 段时返回 null。 */
    suspend fun appVersion(): AppVersion? {
        // Fetch failures are turned into null here rather than thrown.
        val o = runCatching { call("GET", "/api/app/version", null, false) }.getOrNull() ?: return null
        // Only the "android" section is read. Without it there is nothing to compare, so the
        // method returns null.
        val a = o.optJSONObject("android") ?: return null
        // A missing versionCode becomes 0 and a missing url becomes "", so callers must check
        // these before offering an update.
        return AppVersion(
            versionCode = a.optInt("versionCode", 0),
            versionName = a.optString("versionName", ""),
            url = a.optString("url", ""),
            notes = a.optString("notes", ""),
            forceUpdate = a.optBoolean("forceUpdate", false),
        )
    }

    /** 把 url 对应的 APK 二进制下载到 dest（带进度回调 0..100）。
     *  走长超时的 downloadHttp，不带 token。 */
    suspend fun downloadApk(relativeUrl: String, dest: File, onProgress: (Int) -> Unit): File =
        withContext(Dispatchers.IO) {
            // Relative paths are joined to baseUrl, while absolute http or https URLs are used as
            // given.
            val url = if (relativeUrl.startsWith("http")) relativeUrl else baseUrl + relativeUrl
            // This plain GET carries no X-Client or Authorization header.
            val req = Request.Builder().url(url).get().build()
            // downloadHttp is used for its longer timeouts, and use closes the response on every
            // path.
            downloadHttp.newCall(req).execute().use { res ->
                if (!res.isSuccessful) throw ApiException("下载失败(${res.code})")
                // A non-2xx status or a missing body throws before any file is written.
                val body = res.body ?: throw ApiException("下载失败：空响应")
                // contentLength is -1 when the length is unknown, and then no progress is reported
                // until the end.
                val total = body.contentLength() // -1 = 未知长度（chunked）
                // The stream is copied in 64 KB chunks straight into dest, overwriting what was
                // there. Both streams are closed by use.
                body.byteStream().use { input ->
                    dest.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        // done counts all bytes written so far and is kept as Long so that large
                        // files do not overflow.
                        var done = 0L
                        // Starting at -1 makes sure that the first computed percentage is
                        // reported.
                        var lastPct = -1
                        // The loop runs until read returns -1 at end of stream.
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            done += n
                            // Progress is computed only when the length is known, which also
                            // avoids dividing by zero or a negative total.
                            if (total > 0) {
                                // Example: total 1000 and done 505 gives 50. coerceIn keeps the
                                // value in 0..100 if the server sends more bytes than it declared.
                                val pct = (done * 100 / total).toInt().coerceIn(0, 100)
                                // onProgress runs on the IO thread, so a UI callback has to switch
                                // threads itself.
                                if (pct != lastPct) { lastPct = pct; onProgress(pct) } // 按 1% 去抖
                            }
                        }
                        // Makes sure 100 is reported exactly once at the end, even when the length
                        // was unknown and no progress was reported along the way.
                        if (lastPct < 100) onProgress(100) // 兜底（含 chunked 无 content-length）
                    }
                }
                // A zero-length result counts as a failure even after a 2xx response.
                if (!dest.exists() || dest.length() <= 0) throw ApiException("下载失败：文件为空")
                dest
            }
        }

    // 大文件下载专用：30s 连接超时，读/整体超时 5min/10min
    internal val downloadHttp = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .callTimeout(10, TimeUnit.MINUTES)
        .build()

    /**
     * id and username are required and throw JSONException when missing. The other fields fall
     * back to the username or to null.
     */
    private fun parseUser(o: JSONObject) = User(
        id = o.getInt("id"), username = o.getString("username"),
        displayName = o.optString("display_name", o.getString("username")),
        avatarUrl = o.optStr("avatar_url"), publicId = o.optStr("public_id"),
        inviteCode = o.optStr("invite_code"),
    )
    /**
     * Only id is required. owner_id falls back to 0 and member_count to 0 when missing.
     */
    private fun parseGroup(o: JSONObject) = Group(
        id = o.getInt("id"), name = o.optString("name", "群聊"), ownerId = o.optInt("owner_id"),
        memberCount = o.optInt("member_count", 0), avatarUrl = o.optStr("avatar_url"),
    )
    /** JSON 字段值为 null 或缺失时返回 null（避免把字面 "null" 字符串当成真实 URL） */
    private fun JSONObject.optStr(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
    /**
     * Throws on the first element that is not a valid user object, rather than skipping it.
     */
    private fun JSONArray.toUsers() = (0 until length()).map { parseUser(getJSONObject(it)) }
}
