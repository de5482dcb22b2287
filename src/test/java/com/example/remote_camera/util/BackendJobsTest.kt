package com.example.remote_camera.util

import android.app.AlertDialog
import android.content.Context
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.R
import com.example.remote_camera.standin.BackendStandInServer
import com.example.remote_camera.ui.navigation.checkAppVersion
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The account and startup jobs, through the app's own code, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    @get:Rule
    val backend = StandInBackend()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Opens the preferences again on each access, so reads see values that background work
     * committed later.
     */
    private val authPrefs get() = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)

    /**
     * Queries the backend's device sessions for a user, blocking until the answer arrives.
     */
    private fun sessions(userId: String) = runBlocking { APIService.listDeviceSessions(userId) }

    @Test
    fun emailLoginStoresTheUserRegistersTheDeviceAndRefreshesMembership(): Unit = runBlocking {
        val server = backend.start()
        // Consent is granted and AuthManager initialised before any login call.
        PrivacyConsent.grant(context)
        AuthManager.init(context)
        val email = "tester@example.com"
        assertTrue(AuthManager.sendVerificationCode(email).success)
        // A string that is not an address is refused.
        assertFalse(AuthManager.sendVerificationCode("not-an-address").success)

        // A wrong code fails with invalid_code and leaves no user signed in.
        val wrong = AuthManager.verifyEmailAndLogin(email, "000000")
        assertFalse(wrong.success)
        assertEquals("invalid_code", wrong.errcode)
        assertNull(AuthManager.userId.value)

        val result = AuthManager.verifyEmailAndLogin(email, server.sentCode(email))
        val userId = result.userId!!
        assertTrue(result.success)
        assertEquals(userId, AuthManager.userId.value)
        assertEquals(userId, authPrefs.getString("user_id", null))
        // The refresh stores the server's answer for this user: not a member.
        awaitMain("membership refresh") { authPrefs.getString("membership_user_id", null) == userId }
        assertFalse(AuthManager.isVip.value)
        // The backend lists exactly one session for the user, and it belongs to this device's id.
        awaitMain("device session") { sessions(userId).map { it.deviceId } == listOf(LogHelper.getDeviceId(context)) }

        // Logout clears the user at once; the server's session removal is awaited.
        AuthManager.logout()
        assertNull(AuthManager.userId.value)
        awaitMain("session logout") { sessions(userId).isEmpty() }
    }

    @Test
    fun storageSyncKeepsLocalValuesTakesServerOnlyKeysAndUploadsTheMerge(): Unit = runBlocking {
        backend.start()
        StorageManager.init(context)
        val deviceId = LogHelper.getDeviceId(context)
        // The server starts with a count of 7 and a cover position; locally the count is 3 and a
        // scale is set that the server lacks.
        assertTrue(APIService.updateDeviceStorage(deviceId, """{"video_frame_export_count":7,"live_cover_position":"END"}"""))
        StorageManager.putInt("video_frame_export_count", 3)
        StorageManager.putFloat("watermark_scale", 0.5f)

        // The merge keeps the local count of 3 and takes live_cover_position, which only the
        // server had.
        StorageManager.syncFromServer()
        assertEquals(3, StorageManager.getInt("video_frame_export_count", 0))
        assertEquals("END", StorageManager.getString("live_cover_position"))

        // After a reinstall the device's data comes back from the server.
        context.getSharedPreferences("storage_manager", Context.MODE_PRIVATE).edit().clear().commit()
        // Clearing the storage preferences and initialising again simulates a reinstall with an
        // empty local store.
        StorageManager.init(context)
        assertEquals(0, StorageManager.getInt("video_frame_export_count", 0))
        StorageManager.syncFromServer()
        // The restored count of 3 and scale of 0.5 are the local values from before, so the
        // earlier sync must have uploaded the merged data.
        assertEquals(3, StorageManager.getInt("video_frame_export_count", 0))
        assertEquals(0.5f, StorageManager.getFloat("watermark_scale", 1f))
        assertEquals("END", StorageManager.getString("live_cover_position"))
    }

    @Test
    fun reportReachesTheServerAndTheDeviceIdHonoursConsentAndTheAndroidIdSwitch() {
        // The server forbids reading the Android ID.
        backend.start(editData = { it.replace("\"get_android_id\": \"true\"", "\"get_android_id\": \"false\"") })
        val prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        // A known Android ID, so the test can tell whether getDeviceId used it.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        LogHelper.init(context)
        LogHelper.printAndReport("android new user")
        // The report arrives carrying a random device id, not the Android ID.
        awaitMain("report") { backend.server.reports().isNotEmpty() }
        val report = backend.server.reports().single()
        val randomId = LogHelper.getDeviceId(context)
        assertEquals("android new user", report["report"])
        assertEquals(randomId, report["deviceId"])
        assertNotEquals("a1b2c3d4", randomId)

        // Once the server's switch has been stored, granting consent alone still leaves the random
        // id; only android_id_allowed = true makes getDeviceId return the Android ID.
        awaitMain("android id switch") { prefs.contains("android_id_allowed") }
        PrivacyConsent.grant(context)
        assertEquals(randomId, LogHelper.getDeviceId(context))
        prefs.edit().putBoolean("android_id_allowed", true).commit()
        assertEquals("a1b2c3d4", LogHelper.getDeviceId(context))
    }

    @Test
    fun clockCheckWarnsOnlyWhenTheServerTimeIsFarFromTheDeviceClock() {
        // served counts the clock requests. The override reads failing and skewMs on each request,
        // so the test can change them between checks.
        val served = AtomicInteger()
        var skewMs = 0L
        var failing = true
        // make swaps in a server subclass whose clock either throws or returns a shifted time.
        backend.start(make = { data: Path ->
            object : BackendStandInServer(data) {
                override fun currentTimeMillis(): Long {
                    served.incrementAndGet()
                    check(!failing) { "world time unavailable" }
                    return super.currentTimeMillis() + skewMs
                }
            }
        })
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The lifecycle scope's job; the check counts as finished once it has no running children.
        val scopeJob = activity.lifecycleScope.coroutineContext[Job]!!
        // Waits for at least one new clock request and for the scope to go idle, then returns the
        // latest dialog Robolectric has seen, or null.
        fun runCheck(): AlertDialog? {
            val before = served.get()
            SystemTimeChecker.checkSystemTime(activity, activity.lifecycleScope)
            awaitMain("clock check") { served.get() > before && scopeJob.children.none() }
            return ShadowAlertDialog.getLatestAlertDialog()
        }

        // A server that throws produces no warning.
        assertNull("a failing answer is no evidence", runCheck())
        failing = false
        assertNull(runCheck())
        // A 72 hour skew is far enough from the device clock to raise the dialog.
        skewMs = 72 * 3600_000L
        val dialog = runCheck()!!
        assertTrue(dialog.isShowing)
        assertEquals(context.getString(R.string.system_time_exception_title), shadowOf(dialog).title)
        // The dialog cannot be cancelled, and dismissAlert closes it afterwards.
        assertFalse(shadowOf(dialog).isCancelable)
        SystemTimeChecker.dismissAlert()
    }

    @Test
    fun updateCheckOffersOnlyANewerVersion() {
        // Runs checkAppVersion on IO and waits until it finishes; the show flag has to be true
        // exactly when version info was set.
        fun check(): APIService.LatestVersionResult? {
            val info = mutableStateOf<APIService.LatestVersionResult?>(null)
            val show = mutableStateOf(false)
            val job = GlobalScope.launch(Dispatchers.IO) { checkAppVersion(context, info, show) }
            awaitMain("update check") { job.isCompleted }
            assertEquals(info.value != null, show.value)
            return info.value
        }

        backend.start()
        val offered = check()!!
        assertEquals("1.1.0", offered.latestVersion)
        assertEquals(listOf("1.1.0", "1.0.0"), offered.versionHistory.map { it.version })
        // With the latest version rewritten to 1.0.0, nothing is offered.
        backend.start(editData = { it.replace("\"latest_version\": \"1.1.0\"", "\"latest_version\": \"1.0.0\"") })
        assertNull(check())
        // With the server stopped, the check yields no info and no dialog.
        backend.server.stop()
        assertNull("no server, no dialog", check())
    }
}
