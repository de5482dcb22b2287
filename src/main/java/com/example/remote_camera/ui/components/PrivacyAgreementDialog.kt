/*
 * Shows a modal privacy agreement that can only be left through its two buttons: reject calls
 * onReject directly, while agree calls onAgree only when the checkbox state is true. The checkbox
 * state can be toggled by the checkbox itself, by taps on the row around it and by taps on the
 * non-link part of the policy text. Taps on the link part open the privacy policy page through
 * WebHelper. Pressing agree while unchecked sets a flag that a LaunchedEffect turns into a short
 * sideways shake of the checkbox row, by stepping a target offset that animateFloatAsState
 * smooths. PermissionItem lays out each icon-and-reason row in a scrollable list whose height is
 * bounded by the screen height.
 */
package com.example.remote_camera.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.remote_camera.R
import com.example.remote_camera.util.WebHelper
import kotlinx.coroutines.delay

/**
 * 隐私协议对话框组件
 */
@Composable
fun PrivacyAgreementDialog(
    onAgree: () -> Unit,
    onReject: () -> Unit
) {
    // Consent state shared by the checkbox, the surrounding row, the policy text and the agree
    // button; it starts unchecked whenever the dialog enters composition.
    var isChecked by remember { mutableStateOf(false) }
    // Target horizontal offset in dp for the checkbox row; the effect below writes it, and
    // animateFloatAsState eases toward each new value over 50 ms.
    var shakeOffset by remember { mutableStateOf(0f) }
    // Trigger flag and LaunchedEffect key: changing it from false to true starts the shake, and
    // the effect resets it to false so the next unchecked agree tap can change the key again.
    var shouldShake by remember { mutableStateOf(false) }
    // Captured here because the click lambda below runs outside composition, where
    // LocalContext.current cannot be read.
    val context = LocalContext.current
    
    // 权限列表的最大高度
    val maxListHeight = minOf(
        (LocalConfiguration.current.screenHeightDp * 0.4f).toInt(), // 屏幕高度的40%
        400 // 最大不超过400dp
    ).dp
    
    // 区域偏移动画
    val animatedOffset by animateFloatAsState(
        targetValue = shakeOffset,
        animationSpec = tween(50),
        label = "shake"
    )
    
    // 抖动动画
    LaunchedEffect(shouldShake) {
        // The effect is launched again when the key goes back to false, so this check makes that
        // second launch do nothing.
        if (shouldShake) {
            // Right, left, right, left, then back to rest, so the row ends where it started.
            val offsets = listOf(0f, 10f, -10f, 10f, -10f, 0f)
            // The delay grows with the index, so the waits add up: 0, 50, 100, 150, 200 and 250 ms
            // place the steps at about 0, 50, 150, 300, 500 and 750 ms. While it runs, further
            // agree taps set an already-true flag and do not restart it.
            offsets.forEachIndexed { index, offset ->
                delay(index * 50L)
                // Writing the state only changes the animation target; animatedOffset does the
                // tweening, so each jump is eased over 50 ms.
                shakeOffset = offset
            }
            shouldShake = false
        }
    }
    
    // Back presses and outside taps are both disabled, and onDismissRequest ignores any request,
    // so the caller only hears back through onAgree or onReject.
    Dialog(
        onDismissRequest = { /* 不允许点击外部关闭 */ },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        // Takes 92% of the width the dialog window gives it, clipped to rounded corners.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(16.dp)),
            color = Color.White
        ) {
            // The permission list inside takes at most 40% of the screen height, capped at 400dp,
            // and scrolls beyond that: an 800dp-tall screen gives 320dp, while a 1200dp one gives
            // 480, capped to 400.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 标题
                Text(
                    text = stringResource(R.string.privacy_title),
                    color = Color.Black,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .padding(bottom = 20.dp)
                )
                
                // 权限列表（可滚动，高度受限）
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = maxListHeight)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 0.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // 权限项1：相机权限
                    PermissionItem(
                        icon = Icons.Default.CameraAlt,
                        text = stringResource(R.string.permission_camera_reason)
                    )
                    
                    // 权限项2：网络权限
                    PermissionItem(
                        icon = Icons.Default.Wifi,
                        text = stringResource(R.string.permission_internet_reason)
                    )
                    
                    // 权限项3：传感器权限
                    PermissionItem(
                        icon = Icons.Default.Sensors,
                        text = stringResource(R.string.permission_sensor_reason)
                    )
                    
                    // 权限项4：MAC地址权限
                    PermissionItem(
                        icon = Icons.Default.PhoneAndroid,
                        text = stringResource(R.string.permission_mac_address_reason)
                    )
                }
                
                Spacer(modifier = Modifier.height(24.dp))
                
                // 复选框和隐私政策链接（在同一行，居中显示）
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .offset(x = animatedOffset.dp)
                        .clickable { 
                            // Taps on the row's empty space and spacer toggle the same state as
                            // the checkbox. The row also carries the shake offset, so the checkbox
                            // and the policy text move together.
                            isChecked = !isChecked
                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Checkbox(
                        checked = isChecked,
                        onCheckedChange = { isChecked = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = Color(0xFFFFC0CB)
                        )
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    
                    // 构建文本样式（前缀黑色，链接粉色 + 中等粗细）
                    val privacyPolicyPrefix = stringResource(R.string.privacy_policy_prefix)
                    // onClick derives the link's character range from these two strings' lengths,
                    // so the text must be built from exactly these two pieces in this order.
                    val privacyPolicyText = stringResource(R.string.privacy_policy_link)
                    
                    val annotatedText = buildAnnotatedString {
                        // 普通文本（黑色）
                        withStyle(SpanStyle(color = Color.Black)) {
                            append(privacyPolicyPrefix)
                        }
                        
                        // 隐私政策链接标记（粉色 + 中等粗细）
                        withStyle(
                            SpanStyle(
                                color = Color(0xFFFFC0CB),
                                fontWeight = FontWeight.Medium
                            )
                        ) {
                            // Appended right after the prefix, so in the plain text the link
                            // occupies indices from the prefix length up to that length plus its
                            // own.
                            append(privacyPolicyText)
                        }
                    }
                    
                    // 使用ClickableText，通过纯文本来判断点击位置
                    ClickableText(
                        text = annotatedText,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = Color.Black,
                            fontSize = 14.sp
                        ),
                        onClick = { offset ->
                            val linkStart = privacyPolicyPrefix.length
                            val linkEnd = linkStart + privacyPolicyText.length
                            
                            // 如果点击在隐私政策链接上，跳转到隐私政策页面
                            if (offset >= linkStart && offset <= linkEnd) {
                                // Example: a 5-character prefix and a 4-character link give
                                // linkStart 5 and linkEnd 9, so offsets 5 through 9 open the page
                                // and offsets 0 to 4 toggle the checkbox instead.
                                WebHelper.openWebPage(context, WebHelper.getPrivacyPolicyUrl())
                            } else {
                                // 其他区域点击，切换 checkbox 状态
                                isChecked = !isChecked
                            }
                        }
                    )
                }
                
                Spacer(modifier = Modifier.height(24.dp))
                
                // 按钮组（左侧为拒绝并退出，右侧为同意并继续）
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // 拒绝并退出按钮（灰色背景）
                    Button(
                        onClick = onReject,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFE0E0E0)
                        )
                    ) {
                        // Reject needs no consent and calls onReject directly.
                        Text(
                            text = stringResource(R.string.privacy_reject),
                            fontSize = 14.sp
                        )
                    }
                    
                    // 同意并继续按钮（粉色背景）
                    Button(
                        onClick = {
                            if (isChecked) {
                                // Reached only when checked; an unchecked tap shakes the row
                                // instead of calling the callback.
                                onAgree()
                            } else {
                                // 触发抖动
                                shouldShake = true
                            }
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFFC0CB)
                        )
                    ) {
                        Text(
                            text = stringResource(R.string.privacy_agree),
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * 权限项组件
 * @param icon 权限图标
 * @param text 权限原因文本
 */
@Composable
private fun PermissionItem(
    icon: ImageVector,
    text: String
) {
    // Top alignment keeps the icon level with the first line when the reason text wraps over
    // several lines.
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // The end padding is taken from inside the 36dp size, leaving a 24dp-wide glyph area and a
        // 12dp gap before the text. The null description leaves the icon out of accessibility
        // announcements, so the text carries the meaning.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier
                .size(36.dp)
                .padding(end = 12.dp),
            tint = Color.Black
        )
        // weight(1f) gives the text all the width left after the icon, so long reasons wrap
        // instead of pushing the row wider.
        Text(
            text = text,
            color = Color.Black,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            modifier = Modifier.weight(1f)
        )
    }
}
