/*
 * Exposes the signed-in user's account and membership state to a profile screen by passing through
 * AuthManager's flows, and sends account actions and feedback back through AuthManager and
 * APIService. Every outcome the user sees goes through showToast, which drives the paired message
 * and overlay flows. Creating the view model calls AuthManager.init with the application.
 */
package com.example.remote_camera.viewmodel

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.remote_camera.R
import com.example.remote_camera.util.APIService
import com.example.remote_camera.util.AuthManager
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class MineViewModel(application: Application) : AndroidViewModel(application) {
    val userId: StateFlow<String?> = AuthManager.userId
    val nickname: StateFlow<String?> = AuthManager.nickname
    val isVip: StateFlow<Boolean> = AuthManager.isVip
    val vipExpireDate: StateFlow<Date?> = AuthManager.vipExpireDate
    val invitationCode: StateFlow<String?> = AuthManager.invitationCode
    
    /**
     * Only a mapped Flow with no value property, so callers must collect it; it is true whenever
     * userId holds a non-null id.
     */
    val isLoggedIn: Flow<Boolean> = userId.map { it != null }

    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage = _toastMessage.asStateFlow()

    private val _showToastOverlay = MutableStateFlow(false)
    val showToastOverlay = _showToastOverlay.asStateFlow()

    init {
        AuthManager.init(application)
    }

    private var versionTapCount = 0
    private var lastVersionTapTime = 0L

    fun refreshMembershipStatus() {
        AuthManager.refreshMembershipStatus()
    }

    fun logout() {
        AuthManager.logout()
    }

    fun deleteAccount() {
        viewModelScope.launch {
            AuthManager.logout()
            showToast(getApplication<Application>().getString(R.string.delete_account))
        }
    }

    private var toastJob: Job? = null

    /**
     * Each call cancels the previous message's timer and runs its own 1600 ms timer before
     * clearing both the overlay and the message.
     */
    fun showToast(message: String) {
        // Without this cancel, an earlier timer would clear a newer message early: with "A" shown
        // at 0 ms and "B" at 1000 ms, A's timer would hide B at 1600 ms instead of 2600 ms.
        toastJob?.cancel()
        toastJob = viewModelScope.launch {
            _toastMessage.value = message
            _showToastOverlay.value = true
            delay(1600)
            _showToastOverlay.value = false
            _toastMessage.value = null
        }
    }

    // Ten taps, each within two seconds of the previous one, reset all data.
    fun handleVersionTap() {
        val currentTime = System.currentTimeMillis()
        // The first tap always starts at 1 because lastVersionTapTime begins at 0; taps at 0, 1500
        // and 3600 ms give counts 1, 2 and then 1 again, since the 2100 ms gap exceeds 2000.
        if (currentTime - lastVersionTapTime > 2000) {
            versionTapCount = 1
        } else {
            versionTapCount++
        }
        lastVersionTapTime = currentTime

        if (versionTapCount >= 10) {
            logout()
            showToast(getApplication<Application>().getString(R.string.all_data_reset))
            // Resetting the count means another full run of ten taps is needed before the next
            // reset.
            versionTapCount = 0
        }
    }

    /**
     * Returns true as soon as the text is non-blank, before the network result is known; success
     * or failure is reported only by toast.
     */
    fun submitFeedback(text: String): Boolean {
        if (text.isBlank()) {
            showToast(getApplication<Application>().getString(R.string.feedback_empty))
            return false
        }

        // The result toast later replaces this one, because showToast cancels the pending timer.
        showToast(getApplication<Application>().getString(R.string.submitting))

        viewModelScope.launch {
            val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}"
            val osInfo = "Android ${Build.VERSION.RELEASE}"
            // Feedback sent without a signed-in user is labelled "Guest" in the content prefix.
            val uid = userId.value ?: "Guest"
            val content = "[UserID: $uid] $text"
            
            val success = APIService.addFeedback(content, osInfo, deviceInfo)
            
            if (success) {
                showToast(getApplication<Application>().getString(R.string.feedback_submitted))
            } else {
                showToast(getApplication<Application>().getString(R.string.feedback_failed))
            }
        }
        return true
    }
}
