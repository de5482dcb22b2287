/*
 * Drives the Mine tab through MineScreen, with a MineViewModel built on the test Application,
 * against the StandInBackend server that start() launches for each test and that AuthManager is
 * initialised against. MineScreen's navigation callbacks append route names to opened, so a test
 * can check which destinations were requested and in what order. Remote effects are read back from
 * AuthManager.userId, APIService.listDeviceSessions and the server's recorded feedback. WeChat
 * answers are injected by deliverToWeChatEntry using the entry activity's class name. The last
 * test renders UserAgreementScreen alone and reads the URLs it launches from the shadow
 * Application.
 */
package com.example.remote_camera.ui.mine

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.standin.BackendStandInServer
import com.example.remote_camera.util.APIService
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.LogHelper
import com.example.remote_camera.util.StandInBackend
import com.example.remote_camera.util.WeChatManager
import com.example.remote_camera.util.WebHelper
import com.example.remote_camera.viewmodel.MineViewModel
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Mine tab, its device management and the user agreement screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class MineScreenTest {
    @get:Rule
    val backend = StandInBackend()
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Routes requested through MineScreen's callbacks, in firing order; JUnit builds a new
     * instance per test, so each test starts with an empty list.
     */
    private val opened = mutableListOf<String>()

    /**
     * The server answers isMember with the same value for every user, so member decides whether a
     * signed-in user shows as a member; AuthManager is initialised only after the server is
     * running.
     */
    private fun start(member: Boolean = false): BackendStandInServer = backend.start(
        make = { object : BackendStandInServer(it) { override fun isMember(userId: String) = member } }
    ).also { AuthManager.init(context) }

    /**
     * Exchanges a WeChat code with the server and returns the user's id; the !! fails the test at
     * once if login yields no id.
     */
    private fun login(code: String = "wx-code"): String = runBlocking { AuthManager.weChatLogin(code).userId!! }

    private fun show() = rule.setContent {
        MineScreen(
            onNavigateToAgreement = { opened += "agreement" },
            onNavigateToMembership = { opened += "membership" },
            onNavigateToEmailLogin = { opened += "email_login" },
            // Given, as viewModel()'s factory may keep an earlier test's Application.
            viewModel = MineViewModel(context as Application),
        )
    }

    /**
     * Waits until at least one node carries the text, so it also passes when the text appears more
     * than once on screen.
     */
    private fun awaitText(text: String) = rule.await(text) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Restricting the match to nodes under a dialog keeps Cancel and Confirm from hitting a
     * same-labelled node outside the dialog.
     */
    private fun clickInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    private fun sessions(userId: String) = runBlocking { APIService.listDeviceSessions(userId) }

    @Test
    fun guestLogsInWithWeChatFromTheSheetAndSeesMembershipFromTheServer() {
        // member = true makes the server report membership, which becomes visible once the user
        // signs in further down.
        start(member = true)
        WeChatManager.init(context)
        show()
        awaitText("Guest")
        rule.onNodeWithText("Not a member").assertExists()
        click("Get Membership")
        click("User Agreement")
        click("Log In")
        // The WeChat button reports the app as missing and the login sheet stays open, so the
        // Email button can be clicked next.
        click("Log in with WeChat")
        awaitText("WeChat is not installed")
        click("Log in with Email")
        // The WeChat attempt requested no navigation: only the three callback entries are
        // recorded, in click order.
        assertEquals(listOf("membership", "agreement", "email_login"), opened)

        // WeChat's answers reach this screen's receiver through WXEntryActivity.
        deliverToWeChatEntry(WXEntryActivityName, SendAuth.Resp().also { it.errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        awaitText("用户取消微信登录")
        // An empty code is refused by the server; its errcode gives the message.
        deliverToWeChatEntry(WXEntryActivityName, SendAuth.Resp().also { it.errCode = BaseResp.ErrCode.ERR_OK; it.code = "" })
        awaitText("Invalid or expired verification code")
        // Neither the cancel nor the refused code signs anyone in.
        assertNull(AuthManager.userId.value)

        deliverToWeChatEntry(WXEntryActivityName, SendAuth.Resp().also { it.errCode = BaseResp.ErrCode.ERR_OK; it.code = "wx-1" })
        awaitText("Logged in successfully")
        val userId = AuthManager.userId.value!!
        awaitText("ID: $userId")
        awaitText("Pro Member")
        rule.onNodeWithText("Not a member").assertDoesNotExist()
        // Tapping the ID line copies the bare user id, without the "ID: " prefix, to the system
        // clipboard.
        click("ID: $userId")
        awaitText("ID copied")
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(userId, clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun feedbackNeedsTextAndIsSentWithTheUserAndCacheIsClearedAndMeasuredAgain() {
        val server = start()
        val userId = login()
        // 2048 bytes in the cache directory are shown as "2.0 KB", that is 2048 / 1024 with one
        // decimal.
        File(context.cacheDir, "frame.tmp").writeBytes(ByteArray(2048))
        show()
        awaitText("2.0 KB")
        click("Clear Cache")
        awaitText("Cache cleared")
        // The cache size is shown again only after the compose clock moves; 600 ms is enough here
        // for the new "0.0 KB" to appear.
        rule.mainClock.advanceTimeBy(600)
        awaitText("0.0 KB")
        assertEquals(0, context.cacheDir.listFiles()!!.size)

        click("Contact Us")
        // Confirming an empty field is refused with a prompt and the dialog stays open for input.
        click("Confirm")
        awaitText("Please enter your feedback")
        rule.onNode(hasSetTextAction()).performTextInput("Great app")
        click("Confirm")
        awaitText("Thanks for your feedback!")
        rule.onNodeWithText("Feedback").assertDoesNotExist()
        // The server receives the text prefixed with the signed-in user's id, exactly one
        // submission.
        assertEquals("[UserID: $userId] Great app", server.feedback().single()["advice"])
    }

    @Test
    fun tenQuickVersionTapsResetAllDataAndLogoutAsksFirst() {
        start()
        val userId = login()
        show()
        awaitText("ID: $userId")
        repeat(5) { click("Version") }
        // A pause over two seconds starts the count again.
        Thread.sleep(2100)
        // With the earlier five taps forgotten, nine more are one short: the ID still showing
        // proves no reset happened, whereas 5 + 9 would have passed ten.
        repeat(9) { click("Version") }
        awaitText("ID: $userId")
        // The tenth tap within the window resets all data and the screen falls back to Guest.
        click("Version")
        awaitText("All data has been reset")
        awaitText("Guest")

        // Signs in again so the Log Out button is available after the reset.
        login()
        awaitText("Log Out")
        click("Log Out")
        awaitText("Are you sure you want to log out?")
        clickInDialog("Cancel")
        // Cancel closes the dialog and leaves the same user signed in.
        assertEquals(userId, AuthManager.userId.value)
        click("Log Out")
        clickInDialog("Confirm")
        awaitText("Guest")
        assertNull(AuthManager.userId.value)
        // The server-side session removal completes after the screen shows Guest, so the session
        // list is polled until empty.
        rule.await("server logout") { sessions(userId).isEmpty() }
    }

    @Test
    fun deviceManagementSaysWhenNoDeviceIsLeftAndWhenTheListFailsToLoad() {
        val server = start()
        val userId = login()
        // Login registers this device's session asynchronously; polling ensures it exists before
        // it is removed.
        rule.await("session registered") { sessions(userId).isNotEmpty() }
        // Removing this device's own session leaves the user with no sessions, so the sheet must
        // show its empty state.
        runBlocking { APIService.logoutDeviceSession(userId, LogHelper.getDeviceId(context)) }
        show()
        awaitText("Device Management")
        click("Device Management")
        awaitText("No devices")

        // With the server stopped, reopening the sheet must fetch the list again and fail.
        server.stop()
        rule.onNodeWithContentDescription("Close").performClick()
        click("Device Management")
        awaitText("Failed to load devices")
    }

    @Test
    fun userAgreementOpensTheTermsAndPrivacyPagesAndGoesBack() {
        var backs = 0
        rule.setContent { UserAgreementScreen(onNavigateBack = { backs++ }) }
        val app = shadowOf(context as Application)
        // The screen's title also reads "User Agreement"; filterToOne with hasClickAction picks
        // the clickable link among the matches.
        rule.onAllNodesWithText("User Agreement").filterToOne(hasClickAction()).performClick()
        // nextStartedActivity takes the intent off the shadow's queue, so the next check sees only
        // the Privacy Policy launch.
        assertEquals(WebHelper.getUserTermsUrl(), app.nextStartedActivity.dataString)
        rule.onNodeWithText("Privacy Policy").performClick()
        assertEquals(WebHelper.getPrivacyPolicyUrl(), app.nextStartedActivity.dataString)
        rule.onNodeWithContentDescription("Back").performClick()
        assertEquals(1, backs)
    }

    private companion object {
        /**
         * Fully qualified class name of the activity that deliverToWeChatEntry hands WeChat
         * responses to.
         */
        const val WXEntryActivityName = "com.example.remote_camera.wxapi.WXEntryActivity"
    }
}
