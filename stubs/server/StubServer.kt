// Stand-in for the real chat and meeting servers (test source root, not the real product): one local
// HTTP + WebSocket server (MockWebServer with a Dispatcher) that routes /api/meetings and /meet/ to
// MeetingServer and everything else to ChatServer. Tests start it in-process on a free port; main()
// runs it standalone.
package stubserver

import java.io.Closeable
import java.net.InetAddress
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** One ICE server entry of /api/ice. */
data class IceServer(val urls: List<String>, val username: String? = null, val credential: String? = null)

/** The server's own settings: the first invite code, /api/app/config, /api/app/version (+ the APK) and /api/ice.
 *  Mutable, so tests can change them on the running server. */
data class Settings(
    var inviteCode: String = "WELCOME",
    var announcement: String = "",
    var announcementTitle: String = "公告",
    var curfewEnabled: Boolean = false,
    /** Curfew window [start, end) in whole hours 0..23 of the device's local time; start > end crosses midnight. */
    var curfewStart: Int = 0,
    var curfewEnd: Int = 0,
    var curfewMsg: String = "当前时段暂停发送消息",
    var versionCode: Int = 1,
    var versionName: String = "1.0.4",
    var versionNotes: String = "",
    var forceUpdate: Boolean = false,
    /** Path the version's url names; GET on it serves [apk]. */
    var apkPath: String = "/download/drarevan.apk",
    var apk: ByteArray = ByteArray(256 * 1024) { (it * 31 + 7).toByte() },
    var iceServers: List<IceServer> = emptyList(),
)

class StubServer(val settings: Settings = Settings()) : Closeable {
    val chat = ChatServer(settings)
    val meetings = MeetingServer(chat)

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl?.encodedPath.orEmpty()
                return if (path.startsWith("/api/meetings") || path.startsWith("/meet/")) meetings.dispatch(request)
                else chat.dispatch(request)
            }
        }
    }

    /** Starts on 127.0.0.1 ([port] 0 = a free one) and returns the base URL, e.g. http://127.0.0.1:PORT. */
    fun start(port: Int = 0): String {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}"
    }

    override fun close() = server.shutdown()

    init { log.level = Level.WARNING } // MockWebServer logs every request at INFO

    private companion object {
        val log: Logger = Logger.getLogger(MockWebServer::class.java.name) // held so the level sticks
    }
}

/** Standalone: `StubServer [port]` (default 8080) prints the base URL and serves until killed. */
fun main(args: Array<String>) {
    val server = StubServer()
    println(server.start(args.firstOrNull()?.toInt() ?: 8080))
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    Thread.currentThread().join()
}
