package com.example.remote_camera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Looper
import android.view.Display
import android.view.TextureView
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipe
import androidx.test.espresso.Espresso
import com.example.remote_camera.ui.filllight.addFrontCamera
import com.example.remote_camera.ui.mine.deliverToWeChatEntry
import com.example.remote_camera.ui.mine.installWeChat
import com.example.remote_camera.util.FakeMediaStore
import com.example.remote_camera.util.FakeMediaStore.Companion.addImage
import com.example.remote_camera.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import kotlin.system.exitProcess

/**
 * The start command's host (README, "Start"): MainActivity under Robolectric, the app's host here, with the
 * backend stand-in started and APIService pointed at it, as the jobs' tests start it (AppJobs), on a device with a
 * front camera, an empty gallery, no WeChat and the jobs' 400 x 900 dp screen; then a user's steps, one a line as
 * they come, from the file named by the system property `steps` (standard input without it):
 *   tap TEXT     click the node whose text or content description is TEXT
 *   at X Y       click at a point of the top window, in pixels as `print` shows them
 *   swipe X Y DX drag from a point of the top window by DX pixels across
 *   type TEXT    type TEXT into the focused text field (else the first one), over its text
 *   back         press the device's Back key (to the top window: a dialog or sheet closes first)
 *   wait MS      let MS milliseconds pass (the compose clock and the main looper's)
 *   print        print the screen (every window) as its semantics tree, and the toasts shown since the last `print`
 *   shot FILE    save a PNG screenshot (only where Robolectric's native graphics loads: x86_64 Linux)
 *   pick FILE    answer the system picker the app opened with FILE; `pick cancel` cancels it
 *   allow, deny  answer the app's permission request
 *   photo YYYY-MM-DD SIZE  add a picture of SIZE bytes, added that day, to the gallery
 *   confirm, refuse        answer the system's delete confirmation
 *   hdr          make the device's screen HDR-capable (HDR10), as the J20 test does
 *   wechat install         install WeChat (one the SDK does not trust, so the app's requests fail to reach it)
 *   wechat login CODE, wechat login cancel, wechat pay ok|cancel|fail   answer as WeChat, through WXEntryActivity
 *                (WXPayEntryActivity); the stand-in still answers unpaid
 * The fill light's preview surface becomes available when its view is shown, as a device's does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class StartApp : AppJobs() {
    private lateinit var gallery: FakeMediaStore
    /** The fill-light preview views given their surface. */
    private val surfaces = mutableSetOf<TextureView>()
    private var toastsPrinted = 0

    /** A first run: no consent yet, and the stand-in with its own data. */
    override fun beforeLaunch() {
        backend.start()
        gallery = FakeMediaStore.install()
        addFrontCamera(context)
    }

    @Test
    fun run() {
        val steps = (System.getProperty("steps")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader())
            .lineSequence()
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            when (command) {
                // At the start of the text, as a finger on its first word (a link may sit in its middle).
                "tap" -> {
                    val nodes = app.onAllNodes(hasText(argument) or hasContentDescription(argument), useUnmergedTree = true)
                    repeat(100) { if (nodes.fetchSemanticsNodes().isEmpty()) pass(50) }
                    nodes.onFirst().performTouchInput { click(Offset(4f, 4f)) }
                }
                "type" -> {
                    val focused = app.onAllNodes(isFocused() and hasSetTextAction())
                    val field = if (focused.fetchSemanticsNodes().isNotEmpty()) focused else app.onAllNodes(hasSetTextAction())
                    field.onFirst().performTextReplacement(argument)
                }
                "at", "swipe" -> {
                    val (x, y, dx) = argument.split(' ').map { it.toFloat() } + 0f
                    val roots = app.onAllNodes(isRoot())
                    roots[roots.fetchSemanticsNodes().size - 1].performTouchInput {
                        if (command == "at") click(Offset(x, y)) else swipe(Offset(x, y), Offset(x + dx, y))
                    }
                }
                "back" -> Espresso.pressBackUnconditionally()
                "wait" -> repeat((argument.toLong() / 50).toInt().coerceAtLeast(1)) { pass(50) }
                "print" -> {
                    val roots = app.onAllNodes(isRoot(), useUnmergedTree = true)
                    repeat(roots.fetchSemanticsNodes().size) { println(roots[it].printToString(Int.MAX_VALUE)) }
                    val toasts = shadowOf(app.activity.application).shownToasts
                    toasts.drop(toastsPrinted).forEach { println("Toast: " + ReflectionHelpers.getField<String>(shadowOf(it), "text")) }
                    toastsPrinted = toasts.size
                }
                "shot" -> if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
                    app.activityRule.scenario.onActivity { saveScreenshot(it.window.decorView, File(argument)) }
                    println("saved $argument")
                } else {
                    println("no screenshot: Robolectric's native graphics loads only on x86_64 Linux")
                }
                "pick" -> shadowOf(app.activity).let { shadow ->
                    val picker = generateSequence { shadow.nextStartedActivityForResult }.last().intent
                    if (argument == "cancel") shadow.receiveResult(picker, Activity.RESULT_CANCELED, null)
                    else shadow.receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(argument).absoluteFile)))
                }
                "allow", "deny" ->
                    allow(shadowOf(app.activity).lastRequestedPermission.requestedPermissions.single(), command == "allow")
                "photo" -> argument.split(' ', '-').map { it.toInt() }
                    .let { (y, m, d, size) -> addImage(context, y, m, d, size = size.toLong()) }
                "confirm", "refuse" -> {
                    if (command == "confirm") gallery.confirmDelete()
                    val result = if (command == "confirm") Activity.RESULT_OK else Activity.RESULT_CANCELED
                    app.activity.activityResultRegistry.dispatchResult(shadowOf(app.activity).lastIntentSenderRequest.requestCode, result, null)
                }
                "hdr" -> shadowOf(context.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY))
                    .setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 1000f, 500f, 0f, Display.HdrCapabilities.HDR_TYPE_HDR10)
                "wechat" -> {
                    val answer = argument.substringAfter(' ')
                    when (argument.substringBefore(' ')) {
                        "install" -> installWeChat()
                        "login" -> deliverToWeChatEntry(WXEntryActivity::class.java.name, SendAuth.Resp().also {
                            if (answer == "cancel") it.errCode = BaseResp.ErrCode.ERR_USER_CANCEL else it.code = answer
                        })
                        "pay" -> deliverToWeChatEntry("com.example.remote_camera.wxapi.WXPayEntryActivity", PayResp().also {
                            it.errCode = when (answer) {
                                "ok" -> BaseResp.ErrCode.ERR_OK
                                "cancel" -> BaseResp.ErrCode.ERR_USER_CANCEL
                                else -> BaseResp.ErrCode.ERR_COMM
                            }
                        })
                    }
                }
                else -> println("unknown step: $line")
            }
            pass(0)
        }
    }

    /** Lets [ms] milliseconds pass for the app: its clocks, its main thread and the stand-in; a shown preview gets its surface. */
    private fun pass(ms: Long) {
        Thread.sleep(ms)
        app.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        app.waitForIdle()
        if (route() == "fill_light") findView(app.activity.window.decorView, TextureView::class.java)?.takeIf { surfaces.add(it) }
            ?.let { it.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), it.width, it.height) }
    }

    private fun saveScreenshot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val arch = System.getProperty("os.arch")
            if (System.getProperty("os.name") == "Linux" && (arch == "amd64" || arch == "x86_64")) {
                System.setProperty("robolectric.graphicsMode", "NATIVE")
            }
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
