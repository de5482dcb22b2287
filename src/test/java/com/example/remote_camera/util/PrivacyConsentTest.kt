/*
 * Robolectric test that PrivacyConsent.grant stores the agreement flag where hasAgreed and other
 * readers of the preferences file find it.
 */
package com.example.remote_camera.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyConsentTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun grantIsStoredAndReadBack() {
        // Fresh preferences start with no agreement.
        assertFalse(PrivacyConsent.hasAgreed(context))
        assertTrue(PrivacyConsent.grant(context))
        assertTrue(PrivacyConsent.hasAgreed(context))
        // The flag lives under "has_agreed_privacy" in the private "app_preferences" file.
        assertTrue(
            context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                .getBoolean("has_agreed_privacy", false)
        )
    }
}
