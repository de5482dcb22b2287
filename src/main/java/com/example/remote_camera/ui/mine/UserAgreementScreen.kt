/*
 * Shows the two legal documents as tappable rows under a header with a back button. Each row pairs
 * a string resource with a URL from WebHelper, and a tap passes that URL to WebHelper.openWebPage.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R
import com.example.remote_camera.util.WebHelper

/**
 * The user terms and the privacy policy: each row opens its page (zh or en by locale) in the browser.
 */
@Composable
fun UserAgreementScreen(
    modifier: Modifier = Modifier,
    onNavigateBack: () -> Unit = {}
) {
    // The context is captured here because the click lambdas are not composable and cannot read
    // LocalContext.
    val context = LocalContext.current
    Column(modifier = modifier.background(Color.White)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 40.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onNavigateBack) {
                userAgreementBackIcon()
            }
            Text(
                text = stringResource(R.string.user_agreement),
                color = Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Both URLs are requested from WebHelper on every recomposition. Rows appear in list
        // order, each followed by a divider, the last included.
        listOf(
            R.string.user_agreement to WebHelper.getUserTermsUrl(),
            R.string.privacy_policy to WebHelper.getPrivacyPolicyUrl()
        ).forEach { (title, url) ->
            Text(
                text = stringResource(title),
                color = Color.Black,
                fontSize = 16.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { WebHelper.openWebPage(context, url) }
                    .padding(horizontal = 20.dp, vertical = 16.dp)
            )
            HorizontalDivider(color = Color(0xFFEEEEEE))
        }
    }
}
