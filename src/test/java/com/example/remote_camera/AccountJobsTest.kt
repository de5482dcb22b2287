package com.example.remote_camera

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.remote_camera.standin.BackendStandInServer
import com.example.remote_camera.ui.mine.deliverToWeChatEntry
import com.example.remote_camera.ui.mine.installWeChat
import com.example.remote_camera.util.APIService
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.LogHelper
import com.example.remote_camera.util.PrivacyConsent
import com.example.remote_camera.util.WebHelper
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J5–J8: the Mine tab, login, membership and device management, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class AccountJobsTest : AppJobs() {
    /** Membership and billing: unpaid, until a test pays. */
    private var paid = false

    /**
     * This replaces AppJobs.beforeLaunch, so it repeats the consent grant and passes upToDate to
     * keep the update dialog off the screens.
     */
    override fun beforeLaunch() {
        backend.start(editData = upToDate, make = {
            object : BackendStandInServer(it) {
                /**
                 * Read on every query, so setting paid during a test changes later answers for
                 * both order status and membership.
                 */
                override fun isPaid(order: Map<String, Any>) = paid
                override fun isMember(userId: String) = paid
            }
        })
        PrivacyConsent.grant(context)
    }

    /** A user signed in with WeChat earlier, then the Mine tab. */
    private fun signedInOnMine(): String {
        // The sign-in runs through AuthManager directly, before the tab is opened, so the tab
        // first shows a signed-in user.
        val userId = runBlocking { AuthManager.weChatLogin("wx-code").userId!! }
        tap("Me")
        awaitText("ID: $userId")
        // The session is polled with await rather than asserted once.
        await("this device's session") { sessions(userId).isNotEmpty() }
        return userId
    }

    private fun sessions(userId: String) = runBlocking { APIService.listDeviceSessions(userId) }

    @Test
    fun j5_mineShowsTheAccountOpensTheAgreementAndDeletesTheAccount() {
        val userId = signedInOnMine()
        awaitText("Not a member")
        tap("User Agreement")
        assertEquals("user_agreement", route())
        app.onNodeWithContentDescription("Back").performClick()
        assertEquals("mine", route())

        tap("Delete Account")
        awaitText("Deleting your account permanently erases all of its data. Continue?")
        tap("Confirm")
        // Deleting signs out locally, showing Guest with a null userId, and the server's sessions
        // for the user are then polled until empty.
        awaitText("Guest")
        assertNull(AuthManager.userId.value)
        await("server logout") { sessions(userId).isEmpty() }
    }

    @Test
    fun j6_aGuestLogsInByEmailAfterWeChatIsFoundMissing() {
        tap("Me")
        tap("Log In")
        tap("Log in with WeChat")
        // No WeChat app is installed at this point, so the login reports it and the test falls
        // back to email.
        awaitText("WeChat is not installed")
        tap("Log In")
        tap("Log in with Email")
        assertEquals("email_login", route())
        val email = "user@example.com"
        // The first text field takes the email and the second, below, takes the code, in the order
        // hasSetTextAction finds them.
        app.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        tap("I agree to the terms")
        tap("Send Code")
        await("code mailed") { backend.server.sentCode(email) != null }
        app.onAllNodes(hasSetTextAction())[1].performTextInput(backend.server.sentCode(email))
        // onNode needs exactly one node with this text, and it is scrolled into view before the
        // click.
        app.onNode(hasText("Log In")).performScrollTo().performClick()
        await("signed in") { AuthManager.userId.value != null }
        val userId = AuthManager.userId.value!!
        awaitText("ID: $userId")
        assertEquals("mine", route())
        await("this device's session") { sessions(userId).isNotEmpty() }
    }

    @Test
    fun j7_membershipIsBoughtWithWeChatPayAndShownOnMine() {
        signedInOnMine()
        tap("Get Membership")
        awaitText("Activate Pro ¥ 6.00")
        tap("Privacy Policy")
        // Privacy Policy starts an external activity whose data must be the policy URL.
        assertEquals(WebHelper.getPrivacyPolicyUrl(), shadowOf(app.activity).nextStartedActivity.dataString)

        // Toggles the screen's only toggleable node before paying.
        app.onNode(isToggleable()).performClick()
        // A WeChat the SDK does not trust: the order is created, and WeChat Pay refuses to start.
        installWeChat()
        tap("Activate Pro ¥ 6.00")
        awaitText("Failed to start payment")
        // WeChat Pay answers through its entry activity; the server now says paid.
        paid = true
        // A successful PayResp arrives at the pay entry activity, and with paid now true the Mine
        // tab shows membership.
        deliverToWeChatEntry("com.example.remote_camera.wxapi.WXPayEntryActivity", PayResp().also { it.errCode = BaseResp.ErrCode.ERR_OK })
        awaitText("Pro Member")
        assertEquals("mine", route())
    }

    @Test
    fun j8_deviceManagementListsTheSessionsAndLogsOneOut() {
        val userId = signedInOnMine()
        // A second session for the same user under another device id, so the list holds two
        // entries.
        runBlocking { APIService.registerDeviceSession(userId, "other-device", "Pixel 9", "Android 15") }
        tap("Device Management")
        awaitText("Pixel 9")
        assertTrue(shown("This device"))
        // Only the Log Out inside the dialog is clicked, not any other node with that text.
        app.onNode(hasText("Log Out") and hasAnyAncestor(isDialog())).performClick()
        await("Pixel 9 logged out") { !shown("Pixel 9") }
        // After the logout, only this device's session remains on the server.
        assertEquals(listOf(LogHelper.getDeviceId(context)), sessions(userId).map { it.deviceId })
    }
}
