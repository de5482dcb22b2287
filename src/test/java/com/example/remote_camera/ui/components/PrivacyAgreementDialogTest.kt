/*
 * Checks the privacy dialog's two buttons: the agree callback fires only once the toggleable box
 * is ticked, while the reject callback fires without it.
 */
package com.example.remote_camera.ui.components

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyAgreementDialogTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun agreeNeedsTheBoxTickedRejectDoesNot() {
        // The counters record each callback run; a click before the box is ticked must leave
        // agreed at 0, and a single ticked click must bring it to exactly 1.
        var agreed = 0
        var rejected = 0
        rule.setContent { PrivacyAgreementDialog(onAgree = { agreed++ }, onReject = { rejected++ }) }
        rule.onNodeWithText("Agree and Continue").performClick()
        assertEquals(0, agreed)
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Agree and Continue").performClick()
        assertEquals(1, agreed)
        rule.onNodeWithText("Disagree and Exit").performClick()
        assertEquals(1, rejected)
    }
}
