package com.example.remote_camera.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.R
import org.junit.Assert.assertEquals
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
        assertFalse(PrivacyConsent.hasAgreed(context))
        assertTrue(PrivacyConsent.grant(context))
        assertTrue(PrivacyConsent.hasAgreed(context))
        assertTrue(
            context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                .getBoolean("has_agreed_privacy", false)
        )
    }

    @Test
    fun resourcesResolveThroughTheCommittedIds() {
        assertEquals(2131820571, R.string.activate_pro)
        assertEquals(context.getString(R.string.app_name), context.applicationInfo.loadLabel(context.packageManager))
        assertEquals("ID: 42", context.getString(R.string.user_id_prefix, "42"))
    }
}
