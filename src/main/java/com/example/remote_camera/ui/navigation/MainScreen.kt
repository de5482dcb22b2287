/*
 * MainScreen is the app's root navigation host: it shows a two-tab bottom bar, a NavHost with
 * every screen, and three overlay dialogs for privacy consent, app updates and the iOS redirect
 * hint. Privacy consent gates the one-time version check. A shared pending flag links the
 * frame-extraction screen, both login paths and the user-id observer, so that a login started from
 * extraction ends on membership. Screens pass data through a back-stack entry's saved state (video
 * URI) or a URL-encoded query argument (photo-cleaner filter id), which parseFilterFromId turns
 * back into a PhotoCleanerFilter.
 */
package com.example.remote_camera.ui.navigation

import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.remote_camera.R
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.ui.camera.CameraScreen
import com.example.remote_camera.ui.components.GlassStyleHintDialog
import com.example.remote_camera.ui.components.GlassStyleUpdateDialog
import com.example.remote_camera.ui.components.PrivacyAgreementDialog
import com.example.remote_camera.ui.filllight.FillLightScreen
import com.example.remote_camera.ui.mine.EmailLoginScreen
import com.example.remote_camera.ui.mine.LoginOptionsScreen
import com.example.remote_camera.ui.mine.MembershipScreen
import com.example.remote_camera.ui.mine.MineScreen
import com.example.remote_camera.ui.mine.UserAgreementScreen
import com.example.remote_camera.ui.photocleaner.PhotoCleanerRangeSelectionScreen
import com.example.remote_camera.ui.photocleaner.PhotoCleanerScreen
import com.example.remote_camera.ui.videoextraction.VideoFrameExtractionScreen
import com.example.remote_camera.ui.videoselector.VideoSelector
import com.example.remote_camera.util.APIService
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.PrivacyConsent
import com.example.remote_camera.util.WeChatManager
import com.example.remote_camera.util.WebHelper
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 主屏幕：Scaffold + BottomNavigation
@Composable
fun MainScreen(
    modifier: Modifier = Modifier,
    onPrivacyAgreed: () -> Unit
) {
    val navController = rememberNavController()
    // Recomposes on every back-stack change; the route is null before the graph is set, and for
    // the photo cleaner it is the pattern string with its placeholder, not the filled-in URL.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    val context = LocalContext.current
    // Keyed on context, so the stored consent is read again only if the context instance changes.
    var hasAgreedPrivacy by remember(context) {
        mutableStateOf(PrivacyConsent.hasAgreed(context))
    }
    // Seeded once from the first consent value and not keyed, so only onAgree hides it afterwards.
    var showPrivacyDialog by remember {
        mutableStateOf(!hasAgreedPrivacy)
    }
    // Set when the extraction screen sends the user to login and cleared by whichever consumer
    // acts first (the userId effect, email login success or the WeChat receiver it is passed to),
    // so membership is opened once.
    val pendingNavigationAfterLoginToMembership = remember { mutableStateOf(false) }
    // The State holders are kept as plain vals so checkAppVersion and checkIosRedirect can write
    // them from coroutines, while the delegated vars read them here.
    val showVersionDialogState = remember { mutableStateOf(false) }
    var showVersionDialog by showVersionDialogState
    val latestVersionInfoState = remember { mutableStateOf<APIService.LatestVersionResult?>(null) }
    val latestVersionInfo by latestVersionInfoState
    // Guards against a second version check if hasAgreedPrivacy changes again while MainScreen
    // stays composed.
    var versionCheckTriggered by remember { mutableStateOf(false) }
    val iosRedirectDialogState = remember { mutableStateOf(false) }
    var showIosRedirectDialog by iosRedirectDialogState

    // Wraps checkAppVersion in a suspend lambda that runs it on the IO dispatcher; it is rebuilt
    // only when context changes.
    val checkVersion = remember(context) {
        suspend {
            withContext(Dispatchers.IO) {
                checkAppVersion(context, latestVersionInfoState, showVersionDialogState)
            }
        }
    }

    // Runs on first composition and each time consent changes: with consent already stored the
    // check starts at once, otherwise it starts after onAgree sets the flag; a key change while
    // checking cancels the running check.
    LaunchedEffect(hasAgreedPrivacy) {
        if (hasAgreedPrivacy && !versionCheckTriggered) {
            versionCheckTriggered = true
            checkVersion()
        }
    }

    val currentUserId by AuthManager.userId.collectAsState()
    // Restarts only when the user id changes (and once at first composition), not when the flag is
    // set, so a user already logged in is not redirected here; popping LOGIN inclusively makes
    // back from membership return to the screen below login.
    LaunchedEffect(currentUserId) {
        if (currentUserId != null && pendingNavigationAfterLoginToMembership.value) {
            pendingNavigationAfterLoginToMembership.value = false
            navController.navigate(Routes.MEMBERSHIP) {
                popUpTo(Routes.LOGIN) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // Any route other than the two tabs maps to 0, which has no visible effect because the bar is
    // shown only on those two routes.
    val selectedTab = when (currentRoute) {
        Routes.CAMERA -> 0
        Routes.MINE -> 1
        else -> 0
    }
    // Tied to MainScreen rather than the dialog, so the delayed redirect check keeps running after
    // the dialog leaves composition.
    val scope = rememberCoroutineScope()
    if (showPrivacyDialog) {
        PrivacyAgreementDialog(
            onAgree = {
                if (PrivacyConsent.grant(context)) {
                    hasAgreedPrivacy = true
                    showPrivacyDialog = false
                    onPrivacyAgreed()
                    scope.launch {
                        // The redirect hint appears 200 ms after the privacy dialog closes, not in
                        // the same frame, and only if the server's redirect_to_ios gate allows it.
                        delay(200)
                        checkIosRedirect(iosRedirectDialogState)
                    }
                } else {
                    Log.e("MainScreen", "Failed to persist privacy agreement")
                }
            },
            onReject = {
                (context as? ComponentActivity)?.finish()
            }
        )
    }

    // A local copy lets the compiler smart-cast the delegated value to non-null for the property
    // reads below.
    val snapshot = latestVersionInfo
    if (showVersionDialog && snapshot != null) {
        // onUpdate opens the website but leaves the dialog open; only onDismiss hides it.
        GlassStyleUpdateDialog(
            onDismiss = { showVersionDialog = false },
            versionNumber = snapshot.latestVersion,
            versionHistory = snapshot.versionHistory,
            onUpdate = {
                WebHelper.openOfficialWebsite(context)
            }
        )
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            if (currentRoute == Routes.CAMERA || currentRoute == Routes.MINE) {
                // Shown only on the two tab routes, so every other screen gets no bottom padding
                // from the bar.
                BottomNavigationBar(
                    selectedTab = selectedTab,
                    onTabSelected = { tabIndex ->
                        when (tabIndex) {
                            // Each tab pops back to the graph start while saving state, then
                            // restores that tab's saved state with singleTop, so switching keeps
                            // one copy of each tab; the route check skips re-navigating to the tab
                            // already shown.
                            0 -> {
                                if (currentRoute != Routes.CAMERA) {
                                    navController.navigate(Routes.CAMERA) {
                                        popUpTo(navController.graph.startDestinationId) {
                                            saveState = true
                                        }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                }
                            }
                            1 -> {
                                if (currentRoute != Routes.MINE) {
                                    navController.navigate(Routes.MINE) {
                                        popUpTo(navController.graph.startDestinationId) {
                                            saveState = true
                                        }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                }
                            }
                        }
                    }
                )
            }
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = Routes.CAMERA,
            modifier = Modifier.padding(innerPadding)
        ) {
            // CAMERA is the start destination, which is why the tab navigation pops to
            // startDestinationId.
            composable(Routes.CAMERA) {
                CameraScreen(
                    onNavigateToVideoSelector = {
                        navController.navigate(Routes.VIDEO_SELECTOR)
                    },
                    onNavigateToFillLight = {
                        navController.navigate(Routes.FILL_LIGHT)
                    },
                    onNavigateToPhotoCleaner = {
                        navController.navigate(Routes.PHOTO_CLEANER_RANGE_SELECTION)
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }
            composable(Routes.MINE) {
                MineScreen(
                    modifier = Modifier.fillMaxSize(),
                    onNavigateToAgreement = { navController.navigate(Routes.USER_AGREEMENT) },
                    onNavigateToMembership = { navController.navigate(Routes.MEMBERSHIP) },
                    onNavigateToEmailLogin = { navController.navigate(Routes.EMAIL_LOGIN) { launchSingleTop = true } },
                )
            }
            composable(Routes.VIDEO_SELECTOR) {
                VideoSelector(
                    onVideoSelected = { uri ->
                        if (uri != null) {
                            // Stores the URI string on the selector's own entry before navigating;
                            // the extraction destination reads it back as its previous entry.
                            // checkNotNull throws if there is no current entry.
                            checkNotNull(navController.currentBackStackEntry?.savedStateHandle)
                                .set(Routes.VIDEO_URI, uri.toString())
                            navController.navigate(Routes.VIDEO_FRAME_EXTRACTION)
                        } else {
                            // A null URI means the selection was cancelled, so the selector is
                            // popped back to camera.
                            navController.popBackStack()
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }
            composable(Routes.VIDEO_FRAME_EXTRACTION) {
                // Resolves to the selector's entry only when extraction was reached from it;
                // otherwise the screen receives a null URI.
                val videoUriString = navController.previousBackStackEntry?.savedStateHandle?.get<String>(Routes.VIDEO_URI)
                val videoUri = videoUriString?.let { Uri.parse(it) }
                VideoFrameExtractionScreen(
                    videoUri = videoUri,
                    onBack = { navController.popBackStack() },
                    modifier = Modifier.fillMaxSize(),
                    onNavigateToMembership = { 
                        navController.navigate(Routes.MEMBERSHIP) {
                            launchSingleTop = true
                        }
                    },
                    onNavigateToLogin = {
                        pendingNavigationAfterLoginToMembership.value = true
                        navController.navigate(Routes.LOGIN) {
                            launchSingleTop = true
                        }
                    }
                )
            }
            composable(Routes.FILL_LIGHT) {
                FillLightScreen(
                    onNavigateBack = { navController.popBackStack() },
                )
            }
            composable(Routes.PHOTO_CLEANER_RANGE_SELECTION) {
                PhotoCleanerRangeSelectionScreen(
                    onStartCleaning = { filter ->
                        val encodedFilterId = URLEncoder.encode(filter.id, StandardCharsets.UTF_8.toString())
                        navController.navigate("${Routes.PHOTO_CLEANER}?${Routes.PHOTO_CLEANER_FILTER}=$encodedFilterId")
                    },
                    onNavigateBack = { navController.popBackStack() },
                )
            }
            // The filter is declared as an optional query argument; a missing value, a decode
            // failure or an unparseable id all produce null, which shows the fallback text below.
            composable(
                route = "${Routes.PHOTO_CLEANER}?${Routes.PHOTO_CLEANER_FILTER}={${Routes.PHOTO_CLEANER_FILTER}}",
            ) { backStackEntry ->
                val arguments = backStackEntry.arguments
                val encodedFilterId = arguments?.getString(Routes.PHOTO_CLEANER_FILTER)
                val cleanerFilter = encodedFilterId?.let { id ->
                    try {
                        // Any exception from decoding or parsing is caught and turned into null
                        // rather than crashing the destination.
                        val decodedId = URLDecoder.decode(id, StandardCharsets.UTF_8.toString())
                        parseFilterFromId(decodedId)
                    } catch (e: Exception) {
                        null
                    }
                }
                if (cleanerFilter != null) {
                    PhotoCleanerScreen(
                        filter = cleanerFilter,
                        onNavigateBack = { navController.popBackStack() },
                    )
                } else {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "无法加载清理范围",
                            color = Color.White
                        )
                    }
                }
            }
            composable(Routes.USER_AGREEMENT) {
                UserAgreementScreen(
                    modifier = Modifier.fillMaxSize(),
                    onNavigateBack = { navController.popBackStack() }
                )
            }
            composable(Routes.MEMBERSHIP) {
                MembershipScreen(
                    modifier = Modifier.fillMaxSize(),
                    onNavigateBack = { navController.popBackStack() }
                )
            }
            composable(Routes.LOGIN) {
                val loginContext = LocalContext.current
                val loginScope = rememberCoroutineScope()
                // Remembered so the same instance is registered and later unregistered. It
                // exchanges the WeChat code through AuthManager.weChatLogin before navigating, in
                // the login screen's scope (cancelled once login leaves the composition).
                val weChatLoginReceiver = remember {
                    WeChatLoginReceiver(loginScope, navController, pendingNavigationAfterLoginToMembership)
                }

                // Registers once each time the login destination enters composition; the returned
                // WeChatReceiverDisposable is what runs when it leaves.
                DisposableEffect(Unit) {
                    val filter = IntentFilter("com.example.remote_camera.WECHAT_LOGIN_RESULT")
                    // From API 33 a runtime receiver must declare its export state;
                    // RECEIVER_NOT_EXPORTED stops other apps from delivering this broadcast to it,
                    // and older versions use the two-argument overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        loginContext.registerReceiver(weChatLoginReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                    } else {
                        loginContext.registerReceiver(weChatLoginReceiver, filter)
                    }
                    WeChatReceiverDisposable(loginContext, weChatLoginReceiver)
                }

                LoginOptionsScreen(
                    onDismiss = { navController.popBackStack() },
                    onWeChatLoginClick = {
                        if (WeChatManager.isWeChatInstalled()) {
                            WeChatManager.login()
                        }
                    },
                    onEmailLoginClick = {
                        navController.navigate(Routes.EMAIL_LOGIN) {
                            launchSingleTop = true
                        }
                    },
                )
            }
            composable(Routes.EMAIL_LOGIN) {
                EmailLoginScreen(
                    onBack = { navController.popBackStack() },
                    onLoginSuccess = {
                        if (pendingNavigationAfterLoginToMembership.value) {
                            pendingNavigationAfterLoginToMembership.value = false
                            navController.navigate(Routes.MEMBERSHIP) {
                                popUpTo(Routes.LOGIN) { inclusive = true }
                                launchSingleTop = true
                            }
                        } else {
                            navController.popBackStack()
                        }
                    },
                )
            }
        }
    }

    // Both the dismiss action and the single button only hide the hint.
    if (showIosRedirectDialog) {
        GlassStyleHintDialog(
            onDismiss = { showIosRedirectDialog = false },
            title = null,
            description = stringResource(R.string.ios_redirect_dialog_message),
            primaryButtonText = stringResource(R.string.i_know),
            onPrimaryClick = { showIosRedirectDialog = false }
        )
    }

}

/**
 * 底部导航栏
 */
@Composable
private fun BottomNavigationBar(
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Applies only the bottom safe-drawing inset, so the white background extends under the system
    // navigation area while the tabs sit above it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFFE0E0E0)
        )

        // Both tabs take equal weight in a fixed 40 dp row; index 0 is camera and 1 is mine,
        // matching the indices handled in MainScreen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            TabItem(
                label = stringResource(R.string.tab_camera),
                selected = selectedTab == 0,
                onClick = { onTabSelected(0) },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize(),
                indicatorWidth = 30.dp,
                indicatorHeight = 3.dp,
                spacing = 6.dp
            )
            TabItem(
                label = stringResource(R.string.tab_mine),
                selected = selectedTab == 1,
                onClick = { onTabSelected(1) },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize(),
                indicatorWidth = 30.dp,
                indicatorHeight = 3.dp,
                spacing = 6.dp
            )
        }
    }
}

@Composable
private fun TabItem(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    indicatorWidth: Dp,
    indicatorHeight: Dp,
    spacing: Dp
) {
    // Selected tabs use full black and semibold text; unselected ones use 50% alpha and normal
    // weight.
    val textColor = if (selected) Color.Black else Color.Black.copy(alpha = 0.5f)
    val fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
    val indicatorColor = Color(0xFFFFC0CB)

    Box(
        modifier = modifier.clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = label,
                fontSize = 16.sp,
                color = textColor,
                fontWeight = fontWeight
            )
            Spacer(modifier = Modifier.height(spacing))
            // The indicator is always laid out and only turns transparent when unselected, so the
            // label does not move when selection changes; RoundedCornerShape(50) is a percentage,
            // which gives fully rounded ends.
            Box(
                modifier = Modifier
                    .height(indicatorHeight)
                    .width(indicatorWidth)
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) indicatorColor else Color.Transparent)
            )
        }
    }
}

/**
 * 通过 PhotoCleanerFilter 的 id 解析出完整的 PhotoCleanerFilter 对象
 */
private fun parseFilterFromId(id: String): PhotoCleanerFilter? {
    // The exact id "photo-cleaner-filter-all" maps to All; otherwise the prefix is stripped and
    // the rest is split on "-". Two numeric parts give Month, for example
    // "photo-cleaner-filter-12-3" gives Month(12, 3), and three give Day. Any other part count or
    // a non-numeric part returns null.
    return when {
        id == "photo-cleaner-filter-all" -> {
            PhotoCleanerFilter.All
        }
        else -> {
            // removePrefix leaves the string unchanged when the prefix is absent, so a bare "12-3"
            // also parses as Month(12, 3); a leading minus sign adds an empty part and changes the
            // count.
            val parts = id.removePrefix("photo-cleaner-filter-").split("-")
            when (parts.size) {
                2 -> {
                    // Month: "year-month"
                    try {
                        // Only integer parsing is checked here; no range is enforced, so a value
                        // such as month 13 is passed on to the constructor unchanged.
                        val year = parts[0].toInt()
                        val month = parts[1].toInt()
                        PhotoCleanerFilter.Month(year, month)
                    } catch (e: NumberFormatException) {
                        null
                    }
                }
                3 -> {
                    // Day: "year-month-day"
                    try {
                        val year = parts[0].toInt()
                        val month = parts[1].toInt()
                        val day = parts[2].toInt()
                        PhotoCleanerFilter.Day(year, month, day)
                    } catch (e: NumberFormatException) {
                        null
                    }
                }
                else -> null
            }
        }
    }
}
