package com.example.remote_camera.ui.mine

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.findView
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.StandInBackend
import com.example.remote_camera.util.WeChatManager
import com.example.remote_camera.viewmodel.MembershipViewModel
import com.example.remote_camera.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the WeChat entry activity [className] names (the pay alias or WXEntryActivity) as the WeChat app would, and
 * hands it [resp] through its IWXAPIEventHandler as the SDK does once it has checked the caller (which it cannot here:
 * WeChat is not installed).
 */
internal fun deliverToWeChatEntry(className: String, resp: BaseResp) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val info = context.packageManager.resolveActivity(Intent().setClassName(context, className), 0)!!.activityInfo
    val target = info.targetActivity ?: info.name
    assertEquals(WXEntryActivity::class.java.name, target)
    val activity = Robolectric.buildActivity(WXEntryActivity::class.java, Intent().setClassName(context, className)).create().get()
    activity.onResp(resp)
    assertTrue(activity.isFinishing)
}

/** Puts a WeChat package on the device, one the SDK does not trust: the app's check passes, the SDK refuses requests. */
internal fun installWeChat() = shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager)
    .installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature("0123")) })

/**
 * Lets compose and the main looper run until [done], for up to ~10 s of real time (waitUntil counts the test clock,
 * which does not wait for the server).
 */
internal fun ComposeTestRule.await(what: String, done: () -> Boolean) {
    repeat(1000) {
        waitForIdle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("Timed out waiting for $what")
}

/** The purchase chain of MembershipScreen against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class MembershipPurchaseTest {
    @get:Rule
    val backend = StandInBackend()
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var backs = 0
    private var shown by mutableStateOf(true)

    private fun start(products: String) {
        backend.start(editData = { it.replace(Regex("\"products\": \\[[^\\]]*\\]"), "\"products\": $products") })
        WeChatManager.init(context)
        AuthManager.init(context)
    }

    private fun show(viewModel: MembershipViewModel = MembershipViewModel(context as Application)) = rule.setContent {
        if (shown) MembershipScreen(viewModel = viewModel, onNavigateBack = { backs++ })
    }

    private fun awaitText(text: String) = rule.await(text) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun buy() = rule.onNodeWithText("Activate Pro", substring = true).performClick()
    private fun payResult(errCode: Int) =
        deliverToWeChatEntry("com.example.remote_camera.wxapi.WXPayEntryActivity", PayResp().also { it.errCode = errCode })

    private fun payReceivers() = shadowOf(context as Application).registeredReceivers
        .count { it.intentFilter.hasAction(WXEntryActivity.ACTION_WECHAT_PAY_RESULT) }

    @Test
    fun buttonChecksTermsThenLoginThenSelectedProduct() {
        start("[]")
        show()
        buy()
        awaitText("Please read and agree to the VIP Service Agreement first")
        rule.onNode(isToggleable()).performClick()
        buy()
        awaitText("Please log in first")
        runBlocking { AuthManager.weChatLogin("wx-code") }
        buy()
        // No product came from the server, so nothing is selected.
        awaitText("Please select a plan")
    }

    @Test
    fun plansAreSortedCheapestChosenAndEachTypeShowsItsPeriodAndWeeklyText() {
        start(
            """[{"productId":"y","productType":2,"amount":104.0},{"productId":"w","productType":1,"amount":6.0},
            {"productId":"l","productType":3,"amount":198.0},{"productId":"m","productType":4,"amount":18.0},
            {"productId":"x","productType":7,"amount":30.0}]"""
        )
        show()
        awaitText("Activate Pro ¥ 6.00")
        val lefts = listOf("6.00", "18.00", "30.00", "104.00", "198.00")
            .map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left }
        assertEquals(lefts.sorted(), lefts)
        listOf("Week", "¥6.00/Week", "Month", "Membership", "Year", "¥2.00/Week", "Lifetime")
            .forEach { rule.onNodeWithText(it).assertExists() }
        // Monthly, lifetime and any other type show the multi-device text instead of a weekly price.
        assertEquals(3, rule.onAllNodesWithText("Share across devices").fetchSemanticsNodes().size)
        rule.onNodeWithText("Month").performClick()
        awaitText("Activate Pro ¥ 18.00")
    }

    @Test
    fun orderIsCreatedAndPayResultsFromTheEntryActivityDecideTheOutcome() {
        start("""[{"productId":"vip_monthly","productType":4,"amount":18.0},{"productId":"vip_weekly","productType":1,"amount":6.0}]""")
        runBlocking { AuthManager.weChatLogin("wx-code") }
        val viewModel = MembershipViewModel(context as Application)
        show(viewModel)
        awaitText("Activate Pro ¥ 6.00")
        rule.onNode(isToggleable()).performClick()
        buy()
        awaitText("WeChat is not installed")

        // A WeChat package the SDK does not trust: the order is created on the server, and the SDK refuses the pay request.
        installWeChat()
        buy()
        awaitText("Failed to start payment")
        assertEquals("vip_weekly", viewModel.currentOrder.value!!.productId)

        payResult(BaseResp.ErrCode.ERR_USER_CANCEL)
        awaitText("用户取消")
        payResult(BaseResp.ErrCode.ERR_COMM)
        awaitText("支付失败")
        payResult(BaseResp.ErrCode.ERR_SENT_FAILED)
        awaitText("微信支付失败，错误码: ${BaseResp.ErrCode.ERR_SENT_FAILED}")

        // WeChat reports success, but the server's order status is still unpaid.
        payResult(BaseResp.ErrCode.ERR_OK)
        awaitText("Payment not completed")
        assertEquals(0, backs)
    }

    @Test
    fun leavingTheScreenUnregistersThePayReceiverAndReleasesThePromoPlayer() {
        start("[]")
        show()
        rule.await("condition") { payReceivers() == 1 }
        val player = findView(rule.activity.window.decorView, PlayerView::class.java)!!.player as ExoPlayer
        assertEquals("file:///android_asset/vid/camfusion_vip_video_zh.mp4", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        rule.onNodeWithContentDescription("Back").performClick()
        assertEquals(1, backs)

        shown = false
        rule.waitForIdle()
        assertEquals(0, payReceivers())
        assertTrue(player.isReleased)
        shown = true
        rule.await("condition") { payReceivers() == 1 }
    }
}
