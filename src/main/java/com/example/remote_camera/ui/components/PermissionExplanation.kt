/*
 * Shows a rounded card with a bold title above a wrapped reason text. The white is 92% opaque, so
 * the card stays readable over whatever lies behind it.
 */
package com.example.remote_camera.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 权限说明卡片：告诉用户为什么需要该权限（在系统权限弹窗期间显示）
 */
@Composable
fun PermissionExplanation(title: String, reason: String) {
    // Fills the width minus 16 dp on each side. The surface shape also rounds the card's corners
    // to 16 dp.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.92f)
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(text = title, color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The 8 dp top padding separates the reason from the title. A fixed 20 sp line height
            // keeps wrapped lines evenly spaced.
            Text(
                text = reason,
                color = Color.Black,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}
