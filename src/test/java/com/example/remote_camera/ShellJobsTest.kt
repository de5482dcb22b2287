package com.example.remote_camera

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.example.remote_camera.standin.BackendStandInServer
import com.example.remote_camera.util.APIService
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.LogHelper
import com.example.remote_camera.util.PrivacyConsent
import com.example.remote_camera.util.ProxyChecker
import com.example.remote_camera.util.StorageManager
import com.example.remote_camera.util.awaitMain
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** J1–J4: the start, the startup steps, the update check and the bottom tabs. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest : AppJobs() {
    /**
     * The counter is atomic because the server increments it while the test thread reads it.
     */
    private val worldTimeAsks = AtomicInteger()
    private val countingServer = { data: java.nio.file.Path ->
        object : BackendStandInServer(data) {
            // Each read is counted, and the parent's value is returned unchanged.
            override fun currentTimeMillis() = super.currentTimeMillis().also { worldTimeAsks.incrementAndGet() }
        }
    }

    /** A first run: no consent yet. */
    override fun beforeLaunch() {
        backend.start(make = countingServer)
    }

    private fun agree() {
        // onNode needs exactly one toggleable on the consent screen; it must be switched on before
        // Agree.
        app.onNode(isToggleable()).performClick()
        tap("Agree and Continue")
    }

    @Test
    fun j1_theLauncherStartsTheAppOnThePrivacyDialogAndDisagreeingExits() {
        // The launcher entry must resolve to MainActivity.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        awaitText("Permissions & Privacy")
        tap("Disagree and Exit")
        assertTrue(app.activity.isFinishing)
        assertFalse(PrivacyConsent.hasAgreed(context))
    }

    @Test
    fun j2_aNewUserIsReportedAndConsentStartsAccountStorageClockAndProxySteps() {
        // The new-user report arrives before consent. After a further 300 ms of real time the
        // clock has still not been read, so the time step waits for agreement.
        awaitMain("new-user report") { backend.server.reports().any { it["report"] == "android new user" } }
        Thread.sleep(300)
        assertEquals("nothing else is asked before consent", 0, worldTimeAsks.get())

        // The server now hides the iOS hint and offers no newer version; it holds this device's storage.
        backend.start(make = countingServer, editData = { upToDate(it).replace("\"redirect_to_ios\": \"true\"", "\"redirect_to_ios\": \"false\"") })
        // The device's storage is written on the server first, so the sync after consent has a
        // value to bring back.
        runBlocking { APIService.updateDeviceStorage(LogHelper.getDeviceId(context), """{"live_cover_position":"END"}""") }
        // commit writes synchronously, so the user id is stored before agree() and shows up in
        // AuthManager.userId.
        context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit().putString("user_id", "user-7").commit()
        // A proxy port in the system properties is what ProxyChecker reports. The finally block
        // clears it so later tests see no proxy.
        System.setProperty("http.proxyPort", "3128")
        try {
            agree()
            awaitMain("storage sync") { StorageManager.getString("live_cover_position") == "END" }
            awaitMain("world time") { worldTimeAsks.get() > 0 }
            awaitMain("proxy alert") { ProxyChecker.hasActiveAlert }
        } finally {
            System.clearProperty("http.proxyPort")
        }
        assertEquals("user-7", AuthManager.userId.value)
        val alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Proxy Detected", alert.title)
        // Twenty 25 ms steps give 500 ms of both real time and compose clock, in which neither the
        // hint nor the update dialog may appear.
        repeat(20) { Thread.sleep(25); app.mainClock.advanceTimeBy(25) }
        assertFalse(shown("Got It") || shown("New Version Available"))
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(app.activity.isFinishing)
        // ProxyChecker is reached through its name, not an instance, so its alert flag is reset
        // here for later tests.
        ProxyChecker.dismissAlert()
    }

    @Test
    fun j3_agreeingOpensTheCameraTabThenHintsAtIosAndOffersTheNewerVersion() {
        // With the default data, agreeing leads to the camera tab, the iOS hint and an offer of
        // version 1.1.0.
        agree()
        assertTrue(PrivacyConsent.hasAgreed(context))
        assertFalse(shown("Agree and Continue"))
        assertTrue(shown("Video to Photo"))
        await("hint") { shown("Got It") }
        awaitText("Version 1.1.0")
        assertTrue(shown("First release."))
        tap("Got It")
        tap("Update")
        // Update opens the site with ACTION_VIEW; Later then closes the dialog without finishing
        // the activity.
        val site = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("https://app-site.example/", site.dataString)
        tap("Later")
        app.waitForIdle()
        assertFalse(shown("Got It") || shown("New Version Available"))
        assertFalse(app.activity.isFinishing)
    }

    @Test
    fun j4_theTabsKeepTheirOwnBackStacks() {
        // This override skipped the parent's setup, so the test runs that setup and then recreates
        // the activity to launch on the camera tab.
        super.beforeLaunch()
        app.activityRule.scenario.recreate()
        assertEquals("camera", route())
        tap("Me")
        awaitText("Guest")
        assertEquals("mine", route())
        tap("Camera")
        assertEquals("camera", route())
        // The Me tab is shown again, not pushed on top of Camera, so a single Back reaches Camera.
        tap("Me")
        assertEquals("mine", route())
        // Back from the Mine tab returns to the Camera tab; Back there leaves the app.
        back()
        assertEquals("camera", route())
        assertFalse(app.activity.isFinishing)
        back()
        assertTrue(app.activity.isFinishing)
    }
}
