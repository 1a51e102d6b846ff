package com.drarevan.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drarevan.app.data.TokenStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start and the README's start command: stubs/server starts, MainActivity starts against it and shows
 * the login screen (a remembered login prefilled) or, with a stored session, the chats tab. The first
 * screen is saved as screenshot.png in the build directory (target/, or -Dbuild.dir).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val store by lazy { TokenStore(ApplicationProvider.getApplicationContext()) }
    private lateinit var scenario: ActivityScenario<MainActivity>
    @After fun close() {
        scenario.close()
        shadowOf(Looper.getMainLooper()).idle()   // drain what closing queued, so the next test starts idle
    }

    @Test fun startsOnLoginPrefilledAndSavesScreenshot() {
        // Starts the server and sets its address before MainActivity is launched.
        Stub.server
        // Stored before launch so the login screen opens with these filled in.
        store.savedUsername = "alice"; store.savedPassword = "secret1"
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("账号登录").assertIsDisplayed()
        rule.onNodeWithText("alice").assertIsDisplayed()
        rule.onNodeWithText("记住密码").assertIsOn()
        scenario.onActivity { a ->
            val view = a.window.decorView
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Stays -1 if the callback never runs, so the assertion below fails.
            var result = -1
            PixelCopy.request(a.window, bmp, { result = it }, Handler(Looper.getMainLooper()))
            // The callback is posted to the main looper, so it runs only when the looper is idled
            // here.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("PixelCopy", PixelCopy.SUCCESS, result)
            // The build.dir system property, when set, overrides target as the folder.
            val out = File(System.getProperty("build.dir") ?: "target", "screenshot.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot -> ${out.absolutePath}")
        }
    }

    @Test fun storedSessionGoesToChats() {
        // Stub.account starts the server as well; the session must be stored before the launch
        // reads it.
        val auth = Stub.account().second
        Stub.storeSession(auth.token, auth.user)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("暂无会话").assertIsDisplayed()
        rule.onNodeWithText("聊天").assertIsDisplayed()
    }
}
