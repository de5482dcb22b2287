/*
 * Renders a login-method chooser in Jetpack Compose: a reusable block with a WeChat button and an
 * email button, plus a full-screen wrapper that adds a close bar around it. The screen hands its
 * callbacks to the block unchanged, and the block decides at tap time which one fires for WeChat.
 * Neither function holds state; every user action leaves through a lambda supplied by the caller.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R
import com.example.remote_camera.util.WeChatManager

/**
 * Callers that embed this block elsewhere can hide the title and shrink its spacing. With the
 * defaults, the title area takes 80.dp of spacers plus the 24.sp text before the first button.
 */
@Composable
fun LoginOptionsContent(
    onWeChatLoginClick: () -> Unit,
    onEmailLoginClick: () -> Unit,
    onWeChatNotInstalled: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    showTitle: Boolean = true,
    titleFontSize: TextUnit = 24.sp,
    spacing: Dp = 40.dp
) {
    
    // The 20.dp horizontal padding sits inside the caller's modifier, so both buttons end up 40.dp
    // narrower than the width the caller gives.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When showTitle is false, both spacers are dropped along with the text, so the WeChat
        // button starts at the top edge of the column.
        if (showTitle) {
            Spacer(modifier = Modifier.height(spacing))
            Text(
                text = stringResource(id = R.string.select_login_method),
                color = Color.Black,
                fontSize = titleFontSize,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(spacing))
        }
        
        // WeChat Login Button
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable {
                    // The install check runs inside the click lambda, so it is evaluated on every
                    // tap rather than once at composition. A WeChat install or removal after the
                    // screen opens is therefore seen on the next tap.
                    if (WeChatManager.isWeChatInstalled()) {
                        onWeChatLoginClick()
                    } else {
                        // If no not-installed callback was supplied, a tap without WeChat present
                        // does nothing.
                        onWeChatNotInstalled?.invoke()
                    }
                }
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(id = R.string.wechat_login),
                color = Color.Black,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium
            )
        }
        
        // This 16.dp gap is fixed and does not follow the spacing parameter.
        Spacer(modifier = Modifier.height(16.dp))
        
        // Email Login Button
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable { onEmailLoginClick() }
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(id = R.string.email_login_title),
                color = Color.Black,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Wraps the content in a Scaffold whose top bar holds only a close button wired to onDismiss. The
 * title, font size and spacing keep the content's defaults.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginOptionsScreen(
    onDismiss: () -> Unit,
    onWeChatLoginClick: () -> Unit,
    onEmailLoginClick: () -> Unit,
    onWeChatNotInstalled: (() -> Unit)? = null
) {
    // The bar and the page use the same container colour, so the top bar shows no visible edge
    // against the background.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onDismiss) {
                        // The label is a hard-coded string rather than a string resource, so
                        // screen readers announce it untranslated.
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.Black)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFFF2F2F7)
                )
            )
        },
        containerColor = Color(0xFFF2F2F7)
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.Center
        ) {
            // The Scaffold padding is applied before this, so the block is centred vertically in
            // the area below the top bar.
            LoginOptionsContent(
                onWeChatLoginClick = onWeChatLoginClick,
                onEmailLoginClick = onEmailLoginClick,
                onWeChatNotInstalled = onWeChatNotInstalled
            )
        }
    }
}
