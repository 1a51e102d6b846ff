// Stand-in for the real chat server (test source root, not the real product): the chat REST API and
// the ChatSocket protocol, with its rules, state in memory.
// Message bodies (ciphertext, envelope_type) are relayed as they come, never read.
package stubserver

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

/** A refused request: answered with [code] and {"error": message}. */
class Fail(val code: Int, message: String) : Exception(message)

class ChatServer(private val settings: Settings) {

    private class Account(val id: Int, var username: String, val publicId: String, val inviteCode: String) {
        var displayName = username
        var salt = ByteArray(0)
        var hash: ByteArray? = null          // null: wallet account without a password
        var wallet: String? = null           // lower-case 0x address
        var avatarUrl: String? = null
        var friendPermission = "verify"
        var totpSecret: String? = null       // set once enabled
        var totpPending: String? = null      // set by /api/totp/setup until enabled
    }
    private class FriendRequest(val id: Int, val from: Int, val to: Int, var message: String)
    private class Member(var role: String, var muted: Boolean = false)
    private class Group(val id: Int, var name: String) {
        val members = LinkedHashMap<Int, Member>()
        var allMuted = false
    }
    private class Moment(val id: Int, val author: Int, val text: String, val imageId: Int?, val createdAt: Long) {
        val likes = mutableSetOf<Int>()
        val comments = mutableListOf<Triple<Int, Int, String>>()   // id, author, text
    }
    private class Blob(val bytes: ByteArray, val type: String, val name: String = "")

    /** One HTTP request, read once. */
    private class Req(r: RecordedRequest) {
        val method = r.method ?: "GET"
        val url = r.requestUrl!!
        val path: String = url.encodedPath
        val bytes: ByteArray = r.body.readByteArray()
        val type = r.getHeader("Content-Type")?.substringBefore(';')?.trim().orEmpty().ifEmpty { "application/octet-stream" }
        val fileName: String? = r.getHeader("x-file-name")
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val body: JSONObject by lazy { runCatching { JSONObject(String(bytes)) }.getOrDefault(JSONObject()) }
        fun param(name: String) = url.queryParameter(name)
        val origin = "${url.scheme}://" + (r.getHeader("Host") ?: "${url.host}:${url.port}")
    }

    private val random = SecureRandom()
    private val users = LinkedHashMap<Int, Account>()
    private val tokens = HashMap<String, Int>()
    private val pendingLogins = HashMap<String, Pair<Int, Long>>()   // pending → (uid, expires at)
    private val nonces = HashMap<String, String>()                    // address → message to sign
    private val friends = HashMap<Int, MutableSet<Int>>()
    private val remarks = HashMap<Pair<Int, Int>, String>()          // (owner, friend) → remark
    private val blocks = mutableSetOf<Pair<Int, Int>>()              // (blocker, blocked)
    private val requests = mutableListOf<FriendRequest>()
    private val groups = LinkedHashMap<Int, Group>()
    private val moments = LinkedHashMap<Int, Moment>()
    private val images = HashMap<Int, Blob>()
    private val files = HashMap<Int, Blob>()
    private val sockets = HashMap<Int, MutableList<WebSocket>>()
    private val queued = HashMap<Int, LinkedHashMap<Long, String>>()  // recipient → message_id → frame, until acked
    private var lastId = 0
    private var lastMessageId = 0L

    @Synchronized fun userIdForToken(token: String?): Int? = tokens[token]?.takeIf { it in users }
    @Synchronized fun displayName(userId: Int): String = users[userId]?.displayName ?: "用户"

    fun dispatch(request: RecordedRequest): MockResponse = try {
        val q = Req(request)
        if (q.path == "/ws") socket(q) else synchronized(this) {
            when (val out = route(q)) { is MockResponse -> out; else -> json(out as JSONObject) }
        }
    } catch (e: Fail) {
        json(JSONObject().put("error", e.message), e.code)
    } catch (e: JSONException) {
        json(JSONObject().put("error", "请求参数错误"), 400)
    } catch (e: Exception) {
        json(JSONObject().put("error", "服务器错误：${e.message}"), 500)
    }

    private fun route(q: Req): Any = when (q.method + " " + q.path) {
        "POST /api/register" -> register(q.body)
        "POST /api/login" -> login(q.body)
        "POST /api/login/totp" -> loginTotp(q.body)
        "GET /api/totp" -> JSONObject().put("enabled", me(q).totpSecret != null)
        "POST /api/totp/setup" -> totpSetup(me(q))
        "POST /api/totp/enable" -> me(q).let { a ->
            val s = a.totpPending ?: throw Fail(400, "请先获取两步验证密钥")
            if (!Totp.verify(s, q.body.optString("code"))) throw Fail(400, "验证码错误")
            a.totpSecret = s; a.totpPending = null; ok()
        }
        "POST /api/totp/disable" -> me(q).let { a ->
            val s = a.totpSecret ?: throw Fail(400, "两步验证未开启")
            if (!Totp.verify(s, q.body.optString("code"))) throw Fail(400, "验证码错误")
            a.totpSecret = null; ok()
        }
        "GET /api/settings" -> JSONObject().put("friend_permission", me(q).friendPermission)
        "POST /api/settings" -> me(q).let { a ->
            val p = q.body.getString("friend_permission")
            if (p !in listOf("anyone", "verify", "none")) throw Fail(400, "无效的设置")
            a.friendPermission = p; ok()
        }
        "GET /api/auth/wallet/nonce" -> walletNonce(q.param("address").orEmpty())
        "POST /api/auth/wallet/verify" -> walletVerify(q.body)
        "POST /api/user/profile" -> me(q).let { a ->
            a.displayName = q.body.optString("display_name").trim().ifEmpty { throw Fail(400, "昵称不能为空") }; ok()
        }
        "POST /api/me/avatar" -> me(q).let { a ->
            a.avatarUrl = q.origin + imageUrl(store(q, images)); JSONObject().put("avatar_url", a.avatarUrl)
        }
        "POST /api/user/password" -> changePassword(me(q), q.body)
        "GET /api/me" -> JSONObject().put("user", userJson(me(q), self = true))
        "GET /api/users/search" -> search(me(q), q.param("q").orEmpty().trim())
        "POST /api/friends/request" -> friendRequest(me(q), q.body)
        "GET /api/friends/requests" -> me(q).let { a ->
            JSONObject().put("requests", JSONArray(requests.filter { it.to == a.id }.map { r ->
                userJson(users.getValue(r.from)).put("id", r.id).put("from_id", r.from).put("message", r.message)
            }))
        }
        "POST /api/friends/respond" -> respond(me(q), q.body)
        "GET /api/friends/sent" -> me(q).let { a ->
            JSONObject().put("sent", JSONArray(requests.filter { it.from == a.id }.map { userJson(users.getValue(it.to)) }))
        }
        "POST /api/friends/remark" -> me(q).let { a ->
            val f = friendOf(a, q.body.getInt("friend_id"))
            val remark = q.body.optString("remark").trim()
            if (remark.isEmpty()) remarks.remove(a.id to f) else remarks[a.id to f] = remark
            ok()
        }
        "POST /api/friends/remove" -> me(q).let { a ->
            val f = friendOf(a, q.body.getInt("friend_id"))
            unfriend(a.id, f); ok()
        }
        "POST /api/friends/block" -> me(q).let { a ->
            val b = user(q.body.getInt("user_id")).id
            if (b == a.id) throw Fail(400, "不能拉黑自己")
            blocks += a.id to b
            requests.removeAll { (it.from == a.id && it.to == b) || (it.from == b && it.to == a.id) }
            ok()
        }
        "POST /api/friends/unblock" -> me(q).let { a -> blocks -= a.id to q.body.getInt("user_id"); ok() }
        "GET /api/friends/blocked" -> me(q).let { a ->
            JSONObject().put("blocked", JSONArray(blocks.filter { it.first == a.id }.map { userJson(users.getValue(it.second)) }))
        }
        "GET /api/friends" -> me(q).let { a ->
            JSONObject().put("friends", JSONArray(friendsOf(a.id).map {
                userJson(users.getValue(it)).put("remark", remarks[a.id to it] ?: JSONObject.NULL)
            }))
        }
        "POST /api/groups" -> createGroup(me(q), q.body)
        "GET /api/groups" -> me(q).let { a ->
            JSONObject().put("groups", JSONArray(groups.values.filter { a.id in it.members }.map { groupJson(it) }))
        }
        "GET /api/groups/members" -> members(me(q), q.param("group_id")?.toIntOrNull() ?: throw Fail(400, "请求参数错误"))
        "POST /api/groups/leave" -> me(q).let { a -> leave(memberGroup(a, q.body.getInt("group_id")), a.id); ok() }
        "POST /api/groups/set_admin", "POST /api/groups/remove_member", "POST /api/groups/mute" -> manageGroup(me(q), q)
        "POST /api/upload" -> me(q).let { store(q, images).let { id -> JSONObject().put("image_id", id).put("url", imageUrl(id)) } }
        "GET /api/image" -> serve(images[q.param("id")?.toIntOrNull()] ?: throw Fail(404, "图片不存在"))
        "POST /api/file" -> me(q).let {
            val id = store(q, files)
            JSONObject().put("url", "/api/file?id=$id").put("name", files.getValue(id).name).put("size", q.bytes.size)
        }
        "GET /api/file" -> serve(files[q.param("id")?.toIntOrNull()] ?: throw Fail(404, "文件不存在"))
        "POST /api/moments" -> postMoment(me(q), q.body)
        "GET /api/moments" -> feed(me(q))
        "POST /api/moments/like" -> me(q).let { a ->
            val m = visibleMoment(a, q.body.getInt("moment_id"))
            if (q.body.optBoolean("like", true)) m.likes += a.id else m.likes -= a.id
            ok()
        }
        "POST /api/moments/comment" -> me(q).let { a ->
            val m = visibleMoment(a, q.body.getInt("moment_id"))
            m.comments += Triple(++lastId, a.id, q.body.optString("text").trim().ifEmpty { throw Fail(400, "评论不能为空") })
            ok()
        }
        "POST /api/moments/delete" -> me(q).let { a ->
            val m = moments[q.body.getInt("moment_id")] ?: throw Fail(404, "动态不存在")
            if (m.author != a.id) throw Fail(403, "只能删除自己的动态")
            moments.remove(m.id); ok()
        }
        "GET /api/ice" -> me(q).let {
            JSONObject().put("iceServers", JSONArray(settings.iceServers.map { s ->
                JSONObject().put("urls", JSONArray(s.urls)).put("username", s.username).put("credential", s.credential)
            }))
        }
        "GET /api/app/config" -> JSONObject()
            .put("curfew", JSONObject().put("enabled", settings.curfewEnabled).put("start", settings.curfewStart)
                .put("end", settings.curfewEnd).put("msg", settings.curfewMsg))
            .put("announcement", settings.announcement).put("announcementTitle", settings.announcementTitle)
        "GET /api/app/version" -> JSONObject().put("android", JSONObject().put("versionCode", settings.versionCode)
            .put("versionName", settings.versionName).put("url", settings.apkPath).put("notes", settings.versionNotes)
            .put("forceUpdate", settings.forceUpdate))
        "GET " + settings.apkPath -> serve(Blob(settings.apk, "application/vnd.android.package-archive"))
        else -> throw Fail(404, "接口不存在")
    }

    // ---- responses and lookups ----

    private fun json(o: JSONObject, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())
    private fun ok() = JSONObject().put("ok", true)
    private fun serve(b: Blob) = MockResponse().setHeader("Content-Type", b.type).setBody(Buffer().write(b.bytes)).apply {
        if (b.name.isNotEmpty()) setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(b.name, "UTF-8").replace("+", "%20"))
    }
    private fun me(q: Req): Account = userIdForToken(q.token)?.let { users[it] } ?: throw Fail(401, "未登录或登录已过期")
    private fun user(id: Int) = users[id] ?: throw Fail(404, "用户不存在")
    private fun hex(n: Int) = ByteArray(n).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun imageUrl(id: Int) = "/api/image?id=$id"

    private fun userJson(a: Account, self: Boolean = false): JSONObject = JSONObject().put("id", a.id)
        .put("username", a.username).put("display_name", a.displayName).put("avatar_url", a.avatarUrl)
        .put("public_id", a.publicId).apply { if (self) put("invite_code", a.inviteCode) }

    private fun store(q: Req, into: HashMap<Int, Blob>): Int {
        if (q.bytes.isEmpty()) throw Fail(400, "上传失败：文件为空")
        val name = q.fileName?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty().ifEmpty { "file" }
        return (++lastId).also { into[it] = Blob(q.bytes, q.type, if (into === files) name else "") }
    }

    // ---- accounts ----

    private fun hashOf(password: String, salt: ByteArray): ByteArray = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun newAccount(username: String): Account {
        var publicId: String
        do publicId = (10_000_000 + random.nextInt(90_000_000)).toString() while (users.values.any { it.publicId == publicId })
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var invite: String
        do invite = (1..6).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        while (invite == settings.inviteCode || users.values.any { it.inviteCode == invite })
        return Account(++lastId, username, publicId, invite).also { users[it.id] = it }
    }

    private fun session(a: Account) = JSONObject().put("token", hex(32).also { tokens[it] = a.id }).put("user", userJson(a, self = true))

    /** Password or wallet checked: a TOTP account gets a pending login, any other a session. */
    private fun loggedIn(a: Account): JSONObject = if (a.totpSecret == null) session(a) else
        JSONObject().put("totp_required", true)
            .put("pending", hex(24).also { pendingLogins[it] = a.id to System.currentTimeMillis() + 300_000 })

    private fun register(b: JSONObject): JSONObject {
        val username = b.optString("username").trim()
        val password = b.optString("password")
        if (username.isEmpty() || password.isEmpty()) throw Fail(400, "用户名和密码不能为空")
        if (users.values.any { it.username == username }) throw Fail(400, "用户名已被占用")
        val code = b.optString("invite_code").trim()
        if (code.isEmpty() || (code != settings.inviteCode && users.values.none { it.inviteCode == code })) throw Fail(400, "邀请码无效")
        val a = newAccount(username)
        a.salt = ByteArray(16).also { random.nextBytes(it) }
        a.hash = hashOf(password, a.salt)
        return session(a)
    }

    private fun login(b: JSONObject): JSONObject {
        val username = b.optString("username").trim()
        val password = b.optString("password")
        if (username.isEmpty() || password.isEmpty()) throw Fail(400, "用户名和密码不能为空")
        val a = users.values.firstOrNull { it.username == username && it.hash?.contentEquals(hashOf(password, it.salt)) == true }
        return loggedIn(a ?: throw Fail(401, "用户名或密码错误"))
    }

    private fun loginTotp(b: JSONObject): JSONObject {
        val (uid, expires) = pendingLogins[b.optString("pending")] ?: throw Fail(401, "登录已过期，请重新登录")
        if (expires < System.currentTimeMillis()) throw Fail(401, "登录已过期，请重新登录")
        val a = user(uid)
        if (!Totp.verify(a.totpSecret ?: "", b.optString("code"))) throw Fail(401, "验证码错误")
        pendingLogins.remove(b.optString("pending"))
        return session(a)
    }

    private fun totpSetup(a: Account): JSONObject {
        val secret = Totp.newSecret().also { a.totpPending = it }
        val label = URLEncoder.encode("Drarevan:${a.username}", "UTF-8").replace("+", "%20")
        return JSONObject().put("secret", secret)
            .put("otpauth", "otpauth://totp/$label?secret=$secret&issuer=Drarevan&algorithm=SHA1&digits=6&period=30")
    }

    private fun changePassword(a: Account, b: JSONObject): JSONObject {
        val old = b.optString("old_password")
        val new = b.optString("new_password")
        val matches = a.hash?.contentEquals(hashOf(old, a.salt)) ?: old.isEmpty()
        if (!matches) throw Fail(400, "原密码错误")
        if (new.isEmpty()) throw Fail(400, "新密码不能为空")
        a.salt = ByteArray(16).also { random.nextBytes(it) }
        a.hash = hashOf(new, a.salt)
        return ok()
    }

    private fun walletNonce(address: String): JSONObject {
        if (!address.matches(Regex("0x[0-9a-fA-F]{40}"))) throw Fail(400, "钱包地址无效")
        val nonce = hex(16)
        val message = "登录 Drarevan\n地址: $address\nNonce: $nonce"
        nonces[address.lowercase()] = message
        return JSONObject().put("nonce", nonce).put("message", message)
    }

    private fun walletVerify(b: JSONObject): JSONObject {
        val address = b.optString("address").lowercase()
        val message = b.optString("message")
        if (nonces.remove(address) != message || message.isEmpty()) throw Fail(400, "签名请求已失效，请重试")
        val signer = runCatching {
            val sig = Numeric.hexStringToByteArray(b.optString("signature"))
            require(sig.size == 65)
            val v = sig[64].toInt().let { if (it < 27) it + 27 else it }.toByte()
            val data = Sign.SignatureData(v, sig.copyOfRange(0, 32), sig.copyOfRange(32, 64))
            "0x" + Keys.getAddress(Sign.signedPrefixedMessageToKey(message.toByteArray(), data))
        }.getOrNull()
        if (signer != address) throw Fail(401, "签名验证失败")
        val a = users.values.firstOrNull { it.wallet == address } ?: run {
            var name = "wallet_" + address.substring(2, 10)
            while (users.values.any { it.username == name }) name += random.nextInt(10)
            newAccount(name).also { it.wallet = address; it.displayName = address.take(6) + "…" + address.takeLast(4) }
        }
        return loggedIn(a)
    }

    // ---- contacts ----

    private fun friendsOf(id: Int): Set<Int> = friends[id].orEmpty()
    private fun friendOf(a: Account, id: Int) = id.takeIf { it in friendsOf(a.id) } ?: throw Fail(404, "对方不是你的好友")
    private fun blockedEither(x: Int, y: Int) = (x to y) in blocks || (y to x) in blocks
    private fun befriend(x: Int, y: Int) {
        friends.getOrPut(x) { mutableSetOf() } += y
        friends.getOrPut(y) { mutableSetOf() } += x
        requests.removeAll { (it.from == x && it.to == y) || (it.from == y && it.to == x) }
    }
    private fun unfriend(x: Int, y: Int) {
        friends[x]?.remove(y); friends[y]?.remove(x)
        remarks.remove(x to y); remarks.remove(y to x)
    }

    private fun search(a: Account, q: String): JSONObject {
        val found = if (q.isEmpty()) emptyList() else users.values.filter {
            it.id != a.id && (it.publicId == q || it.username.contains(q, ignoreCase = true))
        }
        return JSONObject().put("results", JSONArray(found.map { userJson(it) }))
    }

    private fun friendRequest(a: Account, b: JSONObject): JSONObject {
        val ref = b.optString("to_ref").trim()
        val t = users.values.firstOrNull { it.publicId == ref } ?: users.values.firstOrNull { it.username == ref }
            ?: throw Fail(404, "用户不存在")
        if (t.id == a.id) throw Fail(400, "不能添加自己为好友")
        if (t.id in friendsOf(a.id)) throw Fail(400, "你们已经是好友了")
        if ((a.id to t.id) in blocks) throw Fail(403, "你已拉黑对方，请先解除拉黑")
        if ((t.id to a.id) in blocks) throw Fail(403, "对方拒绝添加好友")
        // A request the other side already sent counts as agreement.
        if (t.friendPermission == "anyone" || requests.any { it.from == t.id && it.to == a.id }) {
            befriend(a.id, t.id)
            return JSONObject().put("status", "friends")
        }
        if (t.friendPermission == "none") throw Fail(403, "对方不允许任何人添加好友")
        val msg = b.optString("message")
        requests.firstOrNull { it.from == a.id && it.to == t.id }?.let { it.message = msg }
            ?: requests.add(FriendRequest(++lastId, a.id, t.id, msg))
        return JSONObject().put("status", "pending")
    }

    private fun respond(a: Account, b: JSONObject): JSONObject {
        val r = requests.firstOrNull { it.id == b.getInt("request_id") && it.to == a.id } ?: throw Fail(404, "好友请求不存在")
        requests.remove(r)
        if (b.getBoolean("accept")) {
            if (blockedEither(a.id, r.from)) throw Fail(403, "已拉黑，无法添加")
            befriend(a.id, r.from)
        }
        return ok()
    }

    // ---- groups ----

    private fun groupJson(g: Group) = JSONObject().put("id", g.id).put("name", g.name)
        .put("owner_id", g.members.entries.first { it.value.role == "owner" }.key).put("member_count", g.members.size)

    private fun memberGroup(a: Account, id: Int): Group =
        groups[id]?.takeIf { a.id in it.members } ?: throw Fail(403, "你不在该群中")

    private fun createGroup(a: Account, b: JSONObject): JSONObject {
        val ids = b.getJSONArray("member_ids").let { arr -> (0 until arr.length()).map { arr.getInt(it) } }.toSet() - a.id
        if (ids.isEmpty()) throw Fail(400, "请至少选择一位好友")
        if (!friendsOf(a.id).containsAll(ids)) throw Fail(400, "只能邀请好友入群")
        val g = Group(++lastId, b.optString("name").trim().ifEmpty { "群聊" })
        g.members[a.id] = Member("owner")
        ids.forEach { g.members[it] = Member("member") }
        groups[g.id] = g
        return JSONObject().put("group", groupJson(g))
    }

    private fun members(a: Account, groupId: Int): JSONObject {
        val g = memberGroup(a, groupId)
        return JSONObject().put("members", JSONArray(g.members.map { (id, m) ->
            userJson(users.getValue(id)).put("role", m.role).put("muted", if (m.muted) 1 else 0)
        })).put("all_muted", if (g.allMuted) 1 else 0).put("my_role", g.members.getValue(a.id).role)
    }

    private fun rank(m: Member) = when (m.role) { "owner" -> 2; "admin" -> 1; else -> 0 }

    /** set_admin, remove_member and mute: owner and admins only, and only on members ranked below them. */
    private fun manageGroup(a: Account, q: Req): JSONObject {
        val b = q.body
        val g = memberGroup(a, b.getInt("group_id"))
        val actor = g.members.getValue(a.id)
        if (rank(actor) == 0) throw Fail(403, "只有群主和管理员可以操作")
        if (q.path.endsWith("/mute") && b.has("all_muted")) { g.allMuted = b.getBoolean("all_muted"); return ok() }
        val uid = b.getInt("user_id")
        val target = g.members[uid] ?: throw Fail(404, "该用户不在群中")
        if (target.role == "owner") throw Fail(403, "不能对群主操作")
        if (rank(target) >= rank(actor)) throw Fail(403, "权限不足")
        when {
            q.path.endsWith("/set_admin") -> target.role = if (b.getBoolean("admin")) "admin" else "member"
            q.path.endsWith("/remove_member") -> g.members.remove(uid)
            else -> target.muted = b.getBoolean("muted")
        }
        return ok()
    }

    /** Leaving: an owner hands the group to the first admin (else the first member); the last one out deletes it. */
    private fun leave(g: Group, uid: Int) {
        val wasOwner = g.members.remove(uid)?.role == "owner"
        if (g.members.isEmpty()) { groups.remove(g.id); return }
        if (wasOwner) (g.members.values.firstOrNull { it.role == "admin" } ?: g.members.values.first()).role = "owner"
    }

    // ---- moments ----

    private fun postMoment(a: Account, b: JSONObject): JSONObject {
        val text = b.optString("text").trim()
        val imageId = if (b.has("image_id") && !b.isNull("image_id")) b.getInt("image_id") else null
        if (imageId != null && imageId !in images) throw Fail(400, "图片不存在")
        if (text.isEmpty() && imageId == null) throw Fail(400, "内容不能为空")
        val m = Moment(++lastId, a.id, text, imageId, System.currentTimeMillis())
        moments[m.id] = m
        return JSONObject().put("id", m.id)
    }

    private fun canSee(a: Account, m: Moment) = m.author == a.id || m.author in friendsOf(a.id)

    private fun visibleMoment(a: Account, id: Int) = moments[id]?.takeIf { canSee(a, it) } ?: throw Fail(404, "动态不存在")

    private fun feed(a: Account) = JSONObject().put("moments", JSONArray(moments.values.filter { canSee(a, it) }.reversed().map { m ->
        JSONObject().put("id", m.id).put("author", userJson(users.getValue(m.author))).put("text", m.text)
            .put("image_url", m.imageId?.let { imageUrl(it) }).put("created_at", m.createdAt)
            .put("like_count", m.likes.size).put("liked_by_me", a.id in m.likes)
            .put("comments", JSONArray(m.comments.map { (id, author, text) ->
                JSONObject().put("id", id).put("author_id", author).put("author_name", displayName(author)).put("text", text)
            }))
    }))

    // ---- ChatSocket ----

    private fun socket(q: Req): MockResponse {
        val uid = userIdForToken(q.param("token")) ?: throw Fail(401, "未登录或登录已过期")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(this@ChatServer) {
                    sockets.getOrPut(uid) { mutableListOf() } += webSocket
                    webSocket.send(JSONObject().put("type", "ready").put("uid", uid).toString())
                    queued[uid]?.values?.forEach { webSocket.send(it) }   // offline queue and anything not acked yet
                }
            }
            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@ChatServer) { frame(uid, webSocket, text) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
            private fun gone(webSocket: WebSocket) = synchronized(this@ChatServer) { sockets[uid]?.remove(webSocket); Unit }
        })
    }

    private fun frame(uid: Int, ws: WebSocket, text: String) {
        val o = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (o.optString("type")) {
            "ack" -> queued[uid]?.remove(o.optLong("message_id", -1))
            "signal" -> {
                val to = o.optInt("to")
                val online = !sockets[to].isNullOrEmpty()
                val out = JSONObject().put("type", "signal").put("from", uid).put("signal", o.optJSONObject("signal") ?: JSONObject())
                sockets[to]?.forEach { it.send(out.toString()) }
                ws.send(JSONObject().put("type", "signal_ack").put("to", to).put("online", online).toString())
            }
            "msg" -> {
                val cm = o.optString("client_msg_id")
                val groupId = o.optInt("group_id", 0)
                val recipients = try { if (groupId != 0) groupRecipients(uid, groupId) else listOf(peer(uid, o.optInt("to"))) }
                catch (e: Fail) {
                    ws.send(JSONObject().put("type", "error").put("client_msg_id", cm).put("error", e.message).toString())
                    return
                }
                val id = ++lastMessageId
                val now = System.currentTimeMillis()
                val out = JSONObject().put("type", "msg").put("message_id", id).put("from", uid).put("group_id", groupId)
                    .put("envelope_type", o.optInt("envelope_type", 0)).put("client_msg_id", cm)
                    .put("ciphertext", o.optString("ciphertext")).put("created_at", now).toString()
                recipients.forEach { r ->
                    queued.getOrPut(r) { LinkedHashMap() }[id] = out
                    sockets[r]?.forEach { it.send(out) }
                }
                ws.send(JSONObject().put("type", "sent").put("client_msg_id", cm).put("message_id", id).put("created_at", now).toString())
            }
        }
    }

    private fun peer(uid: Int, to: Int): Int {
        user(to)
        if ((uid to to) in blocks) throw Fail(403, "你已拉黑对方")
        if ((to to uid) in blocks) throw Fail(403, "消息已被对方拒收")
        if (to !in friendsOf(uid)) throw Fail(403, "对方不是你的好友")
        return to
    }

    private fun groupRecipients(uid: Int, groupId: Int): List<Int> {
        val g = groups[groupId]?.takeIf { uid in it.members } ?: throw Fail(403, "你不在该群中")
        val m = g.members.getValue(uid)
        if (m.muted) throw Fail(403, "你已被禁言")
        if (g.allMuted && m.role == "member") throw Fail(403, "全员禁言中")
        return g.members.keys.filter { it != uid }
    }
}

/** TOTP of RFC 6238: HMAC-SHA1, 30 s steps, 6 digits, base32 secrets. */
object Totp {
    private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun newSecret(): String = ByteArray(20).also { SecureRandom().nextBytes(it) }.let { bytes ->
        val bits = bytes.joinToString("") { (it.toInt() and 0xff).toString(2).padStart(8, '0') }
        bits.chunked(5).joinToString("") { B32[it.padEnd(5, '0').toInt(2)].toString() }
    }

    private fun decode(secret: String): ByteArray {
        val bits = secret.uppercase().filter { it in B32 }.map { B32.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        return bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
    }

    fun code(secret: String, timeMillis: Long = System.currentTimeMillis()): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(decode(secret), "HmacSHA1")) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30_000).array())
        val o = h.last().toInt() and 0xf
        val n = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return (n % 1_000_000).toString().padStart(6, '0')
    }

    /** Accepts the current step and one on either side (clock drift). */
    fun verify(secret: String, code: String): Boolean = secret.isNotEmpty() &&
        (-1..1).any { code(secret, System.currentTimeMillis() + it * 30_000L) == code.trim() }
}
