/*
 * Drives EmailLoginScreen against the StandInBackend rule, whose server records the code sent to
 * each address, so tests can check whether a send happened. Before each test the backend starts,
 * AuthManager is initialised, and the screen is composed with a counter of login successes. Text
 * fields are found by position among nodes with a set-text action: 0 is the e-mail field, 1 the
 * code field.
 */
package com.example.remote_camera.ui.mine

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** E-mail login against the backend stand-in: checks before sending, the ".con" dialog, a wrong code. */
@RunWith(RobolectricTestRunner::class)
class EmailLoginScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val backend = StandInBackend()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Counts onLoginSuccess calls; a refused code must leave it at 0.
     */
    private var logins = 0

    @Before
    fun show() {
        backend.start()
        AuthManager.init(context)
        rule.setContent { EmailLoginScreen(onBack = {}, onLoginSuccess = { logins++ }) }
    }

    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]
    /**
     * Clearing first makes each call replace the address rather than append to it.
     */
    private fun typeEmail(text: String) = field(0).run { performTextClearance(); performTextInput(text) }
    /**
     * Scrolls before clicking, because the target may lie outside the visible part of the screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Polls for up to 10,000 ms until some node shows the text, since the server's reply arrives
     * asynchronously.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun checksTheAddressAndTermsBeforeSendingAndRefusesAWrongCode() {
        click("Send Code")
        rule.onNodeWithText("Please enter your email address").assertExists()
        typeEmail("tester@example")
        click("Send Code")
        rule.onNodeWithText("Please enter a valid email address").assertExists()
        val email = "tester@example.com"
        // The address is typed with surrounding spaces, yet the code is later looked up under the
        // bare address, so the screen must trim the input before sending.
        typeEmail(" $email ")
        click("Send Code")
        rule.waitForIdle()
        assertNull("nothing is sent before the terms are ticked", backend.server.sentCode(email))

        click("I agree to the terms")
        click("Send Code")
        waitFor("Didn't get the code? Check your spam folder.")
        val sent = backend.server.sentCode(email)!!
        // Builds a six-digit code that is surely wrong: the sent code plus one, wrapped at a
        // million and zero-padded, so 123456 becomes 123457 and 999999 becomes 000000.
        field(1).performTextInput("%06d".format((sent.toInt() + 1) % 1_000_000))
        click("Log In")
        waitFor("Invalid or expired verification code")
        assertEquals(0, logins)
        // A refused code must also leave no user signed in.
        assertNull(AuthManager.userId.value)
    }

    @Test
    fun aDotConAddressAsksFirstAndSendsToTheChosenAddress() {
        click("I agree to the terms")
        typeEmail("keep@example.con")
        click("Send Code")
        rule.onNodeWithText("Check Your Email").assertExists()
        // The dialog comes before any request; nothing is sent until one of its choices is made.
        assertNull(backend.server.sentCode("keep@example.con"))
        rule.onNodeWithText("Keep .con").performClick()
        rule.waitUntil(10_000) { backend.server.sentCode("keep@example.con") != null }

        typeEmail("fix@example.CON")
        click("Send Code")
        // Choosing .com rewrites the domain whatever its case: the upper-case .CON address is sent
        // to, and shown as, the .com one.
        rule.onNodeWithText("Use .com").performClick()
        rule.waitUntil(10_000) { backend.server.sentCode("fix@example.com") != null }
        rule.onNodeWithText("fix@example.com").assertExists()
        assertNull(backend.server.sentCode("fix@example.CON"))
    }
}
