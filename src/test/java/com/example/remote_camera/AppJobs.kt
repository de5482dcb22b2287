package com.example.remote_camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.example.remote_camera.ui.mine.await
import com.example.remote_camera.util.PrivacyConsent
import com.example.remote_camera.util.StandInBackend
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/** The first view of [type] in the hierarchy under [view] (depth first), or null. */
internal fun <T : View> findView(view: View, type: Class<T>): T? =
    if (type.isInstance(view)) type.cast(view)
    else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findView(group.getChildAt(it), type) } }

/**
 * Applies state written outside composition (a tap, a drag, a picked file) while a test waits, as Compose's own
 * applier would on the main dispatcher: under Robolectric an earlier test class can leave that one stalled.
 */
internal val applyGlobalWrites = object : IdlingResource {
    override fun getName() = "global snapshot writes"
    override fun isIdleNow() = true.also { Snapshot.sendApplyNotifications() }
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
}

/**
 * The jobs' tests through MainActivity as the app joins it (as StartApp starts it): the backend stand-in first, then
 * [beforeLaunch] (by default: the stand-in up to date and consent stored the app's own way), then the activity; then
 * what a user does and sees.
 */
abstract class AppJobs {
    protected val backend = StandInBackend()
    /**
     * Effects (LaunchedEffect, rememberCoroutineScope) run on a standard test dispatcher, on the main thread as on a
     * device: the default unconfined one resumes them on the thread that finished the awaited work (an IO thread).
     */
    @OptIn(ExperimentalTestApi::class)
    protected val app = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())
    protected val context: Context = ApplicationProvider.getApplicationContext()

    /** The stand-in's data offering no newer version than the app's: no update dialog over the jobs but J3's. */
    protected val upToDate = { data: String ->
        data.replace("\"latest_version\": \"1.1.0\"", "\"latest_version\": \"${BuildConfig.VERSION_NAME}\"")
    }

    protected open fun beforeLaunch() {
        backend.start(editData = upToDate)
        PrivacyConsent.grant(context)
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend)
        .around(object : ExternalResource() {
            override fun before() {
                // Robolectric keeps static state from test to test: the shared view-model factory would still
                // hold the first test's Application (and give it to MineViewModel).
                ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                    .apply { isAccessible = true }.set(null, null)
                beforeLaunch()
                IdlingRegistry.getInstance().register(applyGlobalWrites)
            }

            override fun after() {
                IdlingRegistry.getInstance().unregister(applyGlobalWrites)
            }
        })
        .around(app)

    /** One frame of the clock, so effects queued on the test dispatcher run. */
    protected fun frame() = app.mainClock.advanceTimeByFrame()
    protected fun shown(text: String) = frame().let { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /** Lets compose (its clock too: the app's delays), the main looper and the server run until [done], up to ~10 s. */
    protected fun await(what: String, done: () -> Boolean) = app.await(what) { app.mainClock.advanceTimeBy(20); done() }
    protected fun awaitText(text: String) = await(text) { shown(text) }
    protected fun tap(text: String) {
        frame()
        app.onAllNodesWithText(text).onFirst().performClick()
        frame()
    }
    /** Answers the permission request the screen made (for [permission]) as the user would: allowed, or not [granted]. */
    protected fun allow(permission: String, granted: Boolean = true) {
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        if (granted) shadowOf(app.activity.application).grantPermissions(permission)
        // As the system answers: the request's activity returns, which also ends the activity's pending request.
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        shadowOf(app.activity).receiveResult(context.packageManager.buildRequestPermissionsIntent(arrayOf(permission)), Activity.RESULT_OK, data)
    }
    protected fun back() {
        app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        frame()
    }

    /**
     * The navigation route on screen: that of the resumed back-stack entry that the shown nodes have as their
     * LocalLifecycleOwner (MainScreen keeps its NavController to itself). The map is read from the node by name, as
     * the compose node type that declares it is not public.
     */
    protected fun route(): String? {
        frame()
        return app.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .mapNotNull {
                val locals = it.layoutInfo.javaClass.getMethod("getCompositionLocalMap").invoke(it.layoutInfo) as CompositionLocalMap
                runCatching { locals[LocalLifecycleOwner] }.getOrNull() as? NavBackStackEntry
            }
            .filter { it.lifecycle.currentState == Lifecycle.State.RESUMED }
            .map { it.destination.route }
            .distinct()
            .singleOrNull()
    }
}
