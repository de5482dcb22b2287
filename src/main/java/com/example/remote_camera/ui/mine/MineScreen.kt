/*
 * Shows the account and settings tab. Account fields come as StateFlows from MineViewModel, while
 * the dialog and overlay flags are local state. Two DisposableEffects tie outside callbacks to the
 * composition: a lifecycle observer that re-measures the cache on each resume, and a broadcast
 * receiver for WeChat login results. The login options, device management and the logout or delete
 * confirmation are dialog windows drawn after the main Box. The feedback form and the toast are
 * layers inside that Box, over the scrolling column. Account changes such as logout, deletion,
 * feedback and version taps are passed to the view model.
 */
package com.example.remote_camera.ui.mine

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.remote_camera.ui.components.formatSize
import com.example.remote_camera.BuildConfig
import com.example.remote_camera.R
import com.example.remote_camera.util.WeChatManager
import com.example.remote_camera.viewmodel.MineViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Mine tab: account (guest with a login sheet, or the user id with membership), then the
 * settings rows. A WeChat login started from here is answered by this screen's WeChatLoginReceiver.
 */
@Composable
fun MineScreen(
    modifier: Modifier = Modifier,
    onNavigateToAgreement: () -> Unit = {},
    onNavigateToMembership: () -> Unit = {},
    onNavigateToEmailLogin: () -> Unit = {},
    viewModel: MineViewModel = viewModel()
) {
    // Click handlers use context for the clipboard and cache work, and the receiver is registered
    // against it.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Cache measurement and clearing run in this scope, so they are cancelled when the screen
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Each collectAsState recomposes the screen whenever MineViewModel emits a new value for that
    // field.
    val userId by viewModel.userId.collectAsState()
    val nickname by viewModel.nickname.collectAsState()
    val isVip by viewModel.isVip.collectAsState()
    val vipExpireDate by viewModel.vipExpireDate.collectAsState()
    val invitationCode by viewModel.invitationCode.collectAsState()
    val toastMessage by viewModel.toastMessage.collectAsState()
    val showToastOverlay by viewModel.showToastOverlay.collectAsState()

    // The size shows as 0 until the first ON_RESUME measurement finishes.
    var cacheSize by remember { mutableLongStateOf(0L) }
    var showLoginOptions by remember { mutableStateOf(false) }
    var showDeviceManagement by remember { mutableStateOf(false) }
    var showFeedback by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // cacheDirSize runs on the IO dispatcher so the file work stays off the main thread. The
    // result is assigned after withContext returns, on the scope's own dispatcher.
    val refreshCacheSize: () -> Unit = {
        coroutineScope.launch { cacheSize = withContext(Dispatchers.IO) { cacheDirSize(context) } }
    }

    // The cache size is measured again whenever the screen comes back to the foreground.
    DisposableEffect(lifecycleOwner) {
        // The observer measures again on every ON_RESUME, including the first resume after the
        // screen appears, so cacheSize is filled without a separate initial call.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshCacheSize()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Keying the effect on lifecycleOwner means a new owner disposes this effect and registers
        // a fresh observer. ObserverRemovalEffect supplies the dispose result that
        // DisposableEffect needs as its last expression.
        ObserverRemovalEffect(lifecycleOwner, observer)
    }

    // WeChat login results (from WXEntryActivity) for a login started on this screen.
    val weChatLoginReceiver = remember { WeChatLoginReceiver(coroutineScope, viewModel) }
    // Keyed on Unit, the receiver is registered once when the screen enters composition and
    // released through ReceiverUnregisterEffect when it leaves. The remembered instance keeps both
    // calls on the same object.
    DisposableEffect(Unit) {
        val filter = IntentFilter("com.example.remote_camera.WECHAT_LOGIN_RESULT")
        // On Android 13 and later, registerReceiver needs an export flag. RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from this app; older versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(weChatLoginReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(weChatLoginReceiver, filter)
        }
        ReceiverUnregisterEffect(context, weChatLoginReceiver)
    }

    // The Box stacks the feedback overlay and the toast above the scrolling column, in the order
    // they are declared.
    Box(modifier = modifier.background(Color(0xFFF5F5F7))) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            Spacer(modifier = Modifier.height(48.dp))
            Text(
                text = stringResource(R.string.settings_title),
                color = Color.Black,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(16.dp))

            // 账户与会员
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(12.dp))
                    .padding(16.dp)
            ) {
                // Copying the delegated state into a local val lets the compiler smart-cast it to
                // non-null in the else branch.
                val uid = userId
                if (uid == null) {
                    Text(text = stringResource(R.string.visitor), color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(8.dp))
                    Button(
                        onClick = { showLoginOptions = true },
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Black)
                    ) {
                        Text(text = stringResource(R.string.login), color = Color.White)
                    }
                } else {
                    // A signed-in user with a null nickname gets no name line; only the ID row is
                    // shown.
                    nickname?.let {
                        Text(text = it, color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                    // The string is read here because the clickable lambda is not composable and
                    // cannot call stringResource.
                    val idCopied = stringResource(R.string.id_copied)
                    Row(
                        modifier = Modifier.clickable(onClickLabel = stringResource(R.string.copy)) {
                            // The clip is labeled "user_id" and holds only the raw id, without the
                            // display prefix shown in the row.
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("user_id", uid))
                            viewModel.showToast(idCopied)
                        },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = stringResource(R.string.user_id_prefix, uid), color = Color.Black, fontSize = 16.sp)
                        Spacer(modifier = Modifier.width(6.dp))
                        Box(modifier = Modifier.size(18.dp)) { copyIcon() }
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                if (isVip) {
                    // Locale.US keeps the digits and pattern fixed whatever the device language
                    // is; a null expiry date stays null.
                    val expiry = vipExpireDate?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it) }
                    // listOfNotNull drops a missing date, so the label is the VIP text alone
                    // rather than one ending in a dangling separator. With a date, it reads label,
                    // separator, date.
                    Text(
                        text = listOfNotNull(stringResource(R.string.pro_vip), expiry)
                            .joinToString(stringResource(R.string.separator_dot)),
                        color = Color(0xFFB8860B),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The invitation code is shown only for VIP users who have one.
                    invitationCode?.let {
                        Text(text = stringResource(R.string.invitation_code, it), color = Color.Gray, fontSize = 13.sp)
                    }
                } else {
                    // The weight on the label pushes the membership button to the row's end.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(R.string.not_vip),
                            modifier = Modifier.weight(1f),
                            color = Color.Gray,
                            fontSize = 15.sp
                        )
                        TextButton(onClick = onNavigateToMembership) {
                            Text(text = stringResource(R.string.get_membership), color = Color(0xFFFF416C))
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // 设置项
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(12.dp))
            ) {
                // Device management is offered only while someone is signed in.
                if (userId != null) {
                    SettingRow(stringResource(R.string.device_management)) { showDeviceManagement = true }
                }
                SettingRow(stringResource(R.string.contact_us)) { showFeedback = true }
                SettingRow(stringResource(R.string.user_agreement), onClick = onNavigateToAgreement)
                // formatSize turns the byte count from refreshCacheSize into the display text.
                SettingRow(stringResource(R.string.clear_cache), formatSize(cacheSize)) {
                    // Clearing and re-measuring run in order in one coroutine, so the refresh
                    // starts only after clearCacheWithToast returns.
                    coroutineScope.launch {
                        clearCacheWithToast(viewModel, context)
                        refreshCacheSizeAfterDelay(refreshCacheSize)
                    }
                }
                // Ten quick taps on the version reset all data (MineViewModel.handleVersionTap).
                SettingRow(stringResource(R.string.version), BuildConfig.VERSION_NAME) { viewModel.handleVersionTap() }
            }

            // Logout and account deletion appear only for a signed-in user.
            if (userId != null) {
                Spacer(modifier = Modifier.height(16.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(12.dp))
                ) {
                    SettingRow(stringResource(R.string.logout)) { confirmLogout = true }
                    SettingRow(stringResource(R.string.delete_account)) { confirmDelete = true }
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
        }

        // The overlay is tied to the composition's window, not a separate dialog window.
        if (showFeedback) {
            // The text is remembered inside this branch, so it is dropped when the overlay closes
            // and each opening starts empty.
            var text by remember { mutableStateOf("") }
            // Drawn in the screen rather than in a dialog window.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.4f))
                    .clickable { showFeedback = false },
                contentAlignment = Alignment.Center
            ) {
                // This clickable has no indication and does nothing, but it consumes taps on the
                // card so they do not reach the scrim behind it, whose click closes the overlay.
                Column(
                    modifier = Modifier
                        .padding(24.dp)
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(16.dp))
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                        .padding(16.dp)
                ) {
                    Text(text = stringResource(R.string.feedback), color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth(), minLines = 4)
                    Row(modifier = Modifier.align(Alignment.End)) {
                        TextButton(onClick = { showFeedback = false }) { Text(stringResource(R.string.cancel)) }
                        // submitFeedback returns a Boolean. The overlay closes only on true; on
                        // false it stays open with the typed text kept.
                        TextButton(onClick = { if (viewModel.submitFeedback(text)) showFeedback = false }) {
                            Text(stringResource(R.string.confirm))
                        }
                    }
                }
            }
        }

        // The toast needs both the visibility flag and a non-null message; MineViewModel controls
        // both, including when it hides.
        if (showToastOverlay) {
            toastMessage?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color.Black.copy(alpha = 0.85f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    color = Color.White,
                    fontSize = 14.sp
                )
            }
        }
    }

    if (showLoginOptions) {
        // The message is resolved here because onWeChatNotInstalled is not composable.
        val notInstalled = stringResource(R.string.wechat_not_installed)
        Dialog(onDismissRequest = { showLoginOptions = false }) {
            // The WeChat path closes the dialog before calling WeChatManager.login(); the result
            // comes back later as the broadcast handled by weChatLoginReceiver.
            LoginOptionsContent(
                onWeChatLoginClick = {
                    showLoginOptions = false
                    WeChatManager.login()
                },
                onEmailLoginClick = {
                    showLoginOptions = false
                    onNavigateToEmailLogin()
                },
                onWeChatNotInstalled = { viewModel.showToast(notInstalled) },
                modifier = Modifier
                    .background(Color(0xFFF2F2F7), RoundedCornerShape(16.dp))
                    .padding(bottom = 24.dp),
                titleFontSize = 18.sp,
                spacing = 20.dp
            )
        }
    }

    // DeviceManagementScreen closes the dialog only through its onDismiss callback or a tap
    // outside the window.
    if (showDeviceManagement) {
        Dialog(onDismissRequest = { showDeviceManagement = false }) {
            DeviceManagementScreen(onDismiss = { showDeviceManagement = false })
        }
    }

    // One dialog serves both confirmations. deleting is captured when it is drawn, and if both
    // flags are set, deletion takes precedence. Every close path clears both flags.
    if (confirmLogout || confirmDelete) {
        val deleting = confirmDelete
        AlertDialog(
            onDismissRequest = { confirmLogout = false; confirmDelete = false },
            text = {
                Text(stringResource(if (deleting) R.string.settings_delete_confirm else R.string.settings_logout_confirm))
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    confirmDelete = false
                    if (deleting) viewModel.deleteAccount() else viewModel.logout()
                }) {
                    Text(stringResource(R.string.confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false; confirmDelete = false }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}

/**
 * The title takes weight 1f, so the optional value sits at the right edge. Because clickable comes
 * before padding, the whole padded row responds to taps.
 */
@Composable
private fun SettingRow(title: String, value: String? = null, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, modifier = Modifier.weight(1f), color = Color.Black, fontSize = 16.sp)
        // With a null value, the row shows only its title.
        value?.let { Text(text = it, color = Color.Gray, fontSize = 14.sp) }
    }
}
