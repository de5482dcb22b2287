/*
 * Builds a NavHost whose login destination, while composed, registers a WeChatLoginReceiver for
 * ACTION_WECHAT_LOGIN_RESULT and unregisters it through WeChatReceiverDisposable when it leaves
 * composition. Answers are fed through weChatAnswers; the test then moves the main clock and idles
 * the rule so the receiver's coroutine can run. Outcomes are read from the back stack via route()
 * and from AuthManager.userId. The shared toMembership state decides whether a successful login
 * returns to camera or goes on to membership, and the receiver clears it once used.
 */
package com.example.remote_camera.ui.navigation

import android.content.Context
import android.content.IntentFilter
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.ui.mine.await
import com.example.remote_camera.ui.mine.deliverToWeChatEntry
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.StandInBackend
import com.example.remote_camera.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The login route as MainScreen joins it: WXEntryActivity's auth answer is broadcast, the route's WeChatLoginReceiver
 * exchanges the code through AuthManager (backend stand-in) and leaves login only when signed in.
 */
@RunWith(RobolectricTestRunner::class)
class WeChatLoginReceiverTest {
    /** The route's scope resumes on the main thread, as on a device (the default test dispatcher would not). */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    @get:Rule
    val backend = StandInBackend()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Assigned inside setContent, so it may only be read after content has been set.
     */
    private lateinit var nav: NavHostController
    /**
     * Owned by the test so it can be set before a login and checked afterwards; the receiver reads
     * it and sets it back to false.
     */
    private val toMembership = mutableStateOf(false)

    /**
     * Null until the graph has a current entry.
     */
    private fun route() = nav.currentBackStackEntry?.destination?.route

    /** WeChat answers the login request: WXEntryActivity gets the SDK's response. */
    private fun weChatAnswers(errCode: Int, code: String?) {
        deliverToWeChatEntry(WXEntryActivity::class.java.name, SendAuth.Resp().apply { this.errCode = errCode; this.code = code })
    }

    @Test
    fun signsInOnASuccessBroadcastAndStaysOnLoginOtherwise() {
        // The server must be running before AuthManager.init so code exchanges reach it.
        backend.start()
        AuthManager.init(context)
        rule.setContent {
            nav = rememberNavController()
            // Starting on camera means login is pushed on top of it, so a successful login can pop
            // back to camera.
            NavHost(nav, startDestination = "camera") {
                composable("camera") { Text("camera") }
                composable("membership") { Text("membership") }
                composable("login") {
                    val loginContext = LocalContext.current
                    val loginScope = rememberCoroutineScope()
                    // remember keeps one receiver per composition of the login entry, so the
                    // instance registered is the same one later unregistered.
                    val receiver = remember { WeChatLoginReceiver(loginScope, nav, toMembership) }
                    // Keyed on Unit, the effect registers once when login enters composition and
                    // unregisters when it leaves.
                    DisposableEffect(Unit) {
                        loginContext.registerReceiver(
                            receiver, IntentFilter(WXEntryActivity.ACTION_WECHAT_LOGIN_RESULT), Context.RECEIVER_NOT_EXPORTED
                        )
                        WeChatReceiverDisposable(loginContext, receiver)
                    }
                    Text("login")
                }
            }
        }
        rule.runOnIdle { nav.navigate("login") }

        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null)
        // One cancelled and one refused answer; neither may move the route.
        weChatAnswers(BaseResp.ErrCode.ERR_OK, "")  // the server refuses an empty code
        // StandardTestDispatcher runs nothing until driven, so 25 rounds of a 20 ms sleep, an idle
        // wait and a 20 ms clock step (about 500 ms) give both failed exchanges time to finish
        // before the route is checked.
        repeat(25) { Thread.sleep(20); rule.waitForIdle(); rule.mainClock.advanceTimeBy(20) }
        assertEquals("login", route())
        assertNull(AuthManager.userId.value)

        weChatAnswers(BaseResp.ErrCode.ERR_OK, "wx-code-1")
        // A successful exchange pops login and returns to camera.
        rule.await("home") { rule.mainClock.advanceTimeBy(20); route() == "camera" }
        val first = AuthManager.userId.value
        assertNotNull(first)

        // Opened from frame extraction: a login goes on to membership, and Back from there skips login.
        toMembership.value = true
        rule.runOnIdle { nav.navigate("login") }
        rule.await("login") { rule.mainClock.advanceTimeBy(20); route() == "login" }
        weChatAnswers(BaseResp.ErrCode.ERR_OK, "wx-code-2")
        // With toMembership set, the same kind of success goes on to membership instead of back to
        // camera.
        rule.await("membership") { rule.mainClock.advanceTimeBy(20); route() == "membership" }
        // The entry under membership is camera, so login was removed from the stack and Back skips
        // it.
        assertEquals("camera", rule.runOnIdle { nav.previousBackStackEntry?.destination?.route })
        assertFalse(toMembership.value)
        // A different WeChat code signs in as a different user than the first login.
        assertFalse(first == AuthManager.userId.value)
    }
}
