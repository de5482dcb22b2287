/*
 * Sets up the app's single activity by initializing storage and logging, deciding a one-time
 * new-user report from install and update times, and showing the Compose UI. Privacy-dependent
 * startup goes through one coordinator, which runs it on every resume and also when the user
 * agrees in the UI. Services are initialized once and refreshed on later calls, and the time and
 * proxy checks run whenever consent exists.
 */
package com.example.remote_camera

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.example.remote_camera.ui.navigation.MainScreen
import com.example.remote_camera.ui.theme.FoteeTheme
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.LogHelper
import com.example.remote_camera.util.PrivacyConsent
import com.example.remote_camera.util.ProxyChecker
import com.example.remote_camera.util.StorageManager
import com.example.remote_camera.util.SystemTimeChecker
import com.example.remote_camera.util.WeChatManager
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private val privacyStartupCoordinator = PrivacyStartupCoordinator()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化存储管理器
        StorageManager.init(this)
        LogHelper.init(this)
        // 检查是否是新用户，若是则打印通知
        val prefs = getSharedPreferences("app_preferences", MODE_PRIVATE)
        // The flag stays false until a decision has been saved, so this check repeats on each
        // launch until then.
        val hasHandledNewUser = prefs.getBoolean("has_handled_new_user_report", false)
        // The two times match only if the package has never been updated, which the policy treats
        // as a fresh install.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val firstInstallTime = packageInfo.firstInstallTime
        val lastUpdateTime = packageInfo.lastUpdateTime
        executeNewUserReportAction(
            action = determineNewUserReportAction(
                alreadyHandled = hasHandledNewUser,
                firstInstallTime = firstInstallTime,
                lastUpdateTime = lastUpdateTime
            ),
            persistHandled = { prefs.edit()
                .putBoolean("has_handled_new_user_report", true)
                .commit() // 强制同步，确保持久化成功
            },
            rollbackHandled = {
                prefs.edit()
                    .remove("has_handled_new_user_report")
                    .commit()
            },
            report = { LogHelper.printAndReport("android new user") }
        )

        // Later resumes reach the coordinator's refresh path instead of initializing again.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                runPrivacySensitiveStartup()
            }
        })


        enableEdgeToEdge()

        setContent {
            FoteeTheme {
                MainScreen(
                    modifier = Modifier.fillMaxSize(),
                    onPrivacyAgreed = ::runPrivacySensitiveStartup
                )
            }
        }
    }

    private fun runPrivacySensitiveStartup() {
        privacyStartupCoordinator.onAppActive(
            privacyAgreed = PrivacyConsent.hasAgreed(this),
            initialize = {
                AuthManager.init(this)
                WeChatManager.init(this)
                // 首次初始化时从服务器同步存储数据
                lifecycleScope.launch {
                    StorageManager.syncFromServer()
                }
            },
            refresh = {
                AuthManager.refreshMembershipStatus()
            },
            runChecks = {
                SystemTimeChecker.checkSystemTime(this, lifecycleScope)
                ProxyChecker.checkProxy(this, lifecycleScope)
            }
        )
    }
}
