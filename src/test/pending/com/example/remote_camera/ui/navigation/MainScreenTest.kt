package com.example.remote_camera.ui.navigation

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.remote_camera.util.PrivacyConsent
import com.example.remote_camera.util.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * MainScreen's start (the app is 1.0.0, the backend stand-in offers 1.1.0): the privacy dialog's agree and reject
 * branches, the iOS hint behind the server's redirect_to_ios gate, the update dialog only for a newer version.
 * Ready for when MainScreen compiles: it then moves to src/test/java (run and passing against stand-ins of the
 * screens MainScreen still lacks).
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val backend = StandInBackend()
    private var agreedCalls = 0

    private fun show() = rule.setContent { MainScreen(onPrivacyAgreed = { agreedCalls++ }) }
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun agree() {
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Agree and Continue").performClick()
    }

    /** Lets the post-consent checks (200 ms delay, network answers) run to their end. */
    private fun settle() = repeat(10) { Thread.sleep(100); rule.mainClock.advanceTimeBy(100) }

    @Test
    fun agreeingStoresConsentNotifiesAndShowsTheHintAndTheNewerVersion() {
        backend.start()
        show()
        settle()
        assertFalse("nothing is asked of the server before consent", shown("New Version Available"))
        agree()
        assertTrue(PrivacyConsent.hasAgreed(rule.activity))
        assertEquals(1, agreedCalls)
        assertFalse(shown("Agree and Continue"))
        rule.waitUntil(10_000) { shown("Got It") && shown("Version 1.1.0") }
        rule.onNodeWithText("First release.").assertExists()
        rule.onNodeWithText("Got It").performClick()
        rule.onNodeWithText("Update").performClick()
        assertEquals("https://app-site.example/", shadowOf(rule.activity).nextStartedActivity.dataString)
        rule.onNodeWithText("Later").performClick()
        rule.waitForIdle()
        assertFalse(shown("Got It") || shown("New Version Available"))
        assertFalse(rule.activity.isFinishing)
    }

    @Test
    fun noHintWhenTheGateIsOffAndNoUpdateWhenNotNewer() {
        backend.start(editData = {
            it.replace("\"redirect_to_ios\": \"true\"", "\"redirect_to_ios\": \"false\"")
                .replace("\"latest_version\": \"1.1.0\"", "\"latest_version\": \"1.0.0\"")
        })
        show()
        agree()
        settle()
        assertEquals(1, agreedCalls)
        assertFalse(shown("Got It") || shown("New Version Available"))
    }

    @Test
    fun rejectingFinishesTheActivityWithoutConsent() {
        show()
        rule.onNodeWithText("Disagree and Exit").performClick()
        assertTrue(rule.activity.isFinishing)
        assertFalse(PrivacyConsent.hasAgreed(rule.activity))
        assertEquals(0, agreedCalls)
    }
}
