/*
 * Lists the signed-in user's device sessions in a white card with a close button. An effect keyed
 * on the user id and a reload counter fetches the sessions from APIService into local state. The
 * body then either shows a status text derived from that state or draws one row per session. The
 * row whose deviceId matches this install's id from LogHelper is marked as the current device.
 * Every other row has a logout button that calls APIService and then bumps the counter, which runs
 * the effect again and refetches the list.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.example.remote_camera.R
import com.example.remote_camera.util.APIService
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.LogHelper
import kotlinx.coroutines.launch

/**
 * The signed-in user's device sessions, opened over the Mine screen. The current device is marked;
 * any other one can be logged out, after which the list is loaded again.
 */
@Composable
fun DeviceManagementScreen(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as state, so a sign-in or sign-out re-runs the loading effect with the new id.
    val userId by AuthManager.userId.collectAsState()
    // Computed once while this screen stays composed, then compared with each session's deviceId
    // to mark the current device.
    val thisDeviceId = remember { LogHelper.getDeviceId(context) }
    // null while loading; a failed load (network error) keeps it null and sets failed.
    var devices by remember { mutableStateOf<List<APIService.DeviceSessionItem>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Bumped after each logout. Because it is a key of the effect, each increment triggers a fresh
    // fetch.
    var reload by remember { mutableIntStateOf(0) }

    // Resetting devices and failed first makes every fetch show the loading text. With no user id,
    // the effect stops after the reset, so the loading text stays up.
    LaunchedEffect(userId, reload) {
        devices = null
        failed = false
        val uid = userId ?: return@LaunchedEffect
        try {
            devices = APIService.listDeviceSessions(uid)
        } catch (e: java.io.IOException) {
            failed = true
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.device_list_title),
                modifier = Modifier.weight(1f),
                color = Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            IconButton(onClick = onDismiss, content = deviceManagementCloseIcon)
        }
        Text(
            text = stringResource(R.string.device_auto_logout_hint),
            color = Color.Gray,
            fontSize = 12.sp
        )
        val list = devices
        // failed is checked before the null case because a failed load also leaves the list null.
        val status = when {
            failed -> stringResource(R.string.load_devices_failed)
            list == null -> stringResource(R.string.loading_devices)
            list.isEmpty() -> stringResource(R.string.no_devices)
            else -> null
        }
        // Also checking list == null lets list be smart-cast to non-null after the early return.
        if (status != null || list == null) {
            Text(
                text = status.orEmpty(),
                color = Color.Gray,
                fontSize = 14.sp,
                modifier = Modifier.padding(vertical = 24.dp).align(Alignment.CenterHorizontally)
            )
            // Returns only from the outer Column's content, so the title, close button and hint
            // stay visible above the status text.
            return@Column
        }
        // Capped at 400 dp and scrollable, so many sessions cannot stretch the card past that
        // height.
        Column(
            modifier = Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()).padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            list.forEach { device ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF5F5F5), RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = device.deviceName, color = Color.Black, fontSize = 15.sp)
                        // trim() drops the leftover space when osVersion or createdAt is empty.
                        Text(text = "${device.osVersion} ${device.createdAt}".trim(), color = Color.Gray, fontSize = 12.sp)
                    }
                    if (device.deviceId == thisDeviceId) {
                        Text(text = stringResource(R.string.this_device), color = Color(0xFF4DB6AC), fontSize = 13.sp)
                    } else {
                        // userId is read at click time, and the tap does nothing if no user is
                        // signed in. reload++ runs only after logoutDeviceSession returns, so the
                        // refetch starts after the logout call has completed.
                        TextButton(onClick = {
                            val uid = userId ?: return@TextButton
                            scope.launch {
                                APIService.logoutDeviceSession(uid, device.deviceId)
                                reload++
                            }
                        }) {
                            Text(text = stringResource(R.string.logout), color = Color.Red)
                        }
                    }
                }
            }
        }
    }
}
