/*
 * Shows a full-width modal that asks the user to confirm deleting the named watermark. Cancel and
 * any dismiss request, such as a back press or a tap outside, call onCancel; only Delete calls
 * onConfirm. The dialog keeps no visibility state, so the caller decides when it is shown.
 * ConfirmButton draws both buttons and styles them by its primary flag.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.example.remote_camera.R

@Composable
fun WatermarkDeleteConfirmation(
  name: String,
  onCancel: () -> Unit,
  onConfirm: () -> Unit,
) {
  Dialog(
    onDismissRequest = onCancel,
    properties = DialogProperties(usePlatformDefaultWidth = false),
  ) {
    Column(
      verticalArrangement = Arrangement.spacedBy(18.dp),
      modifier = Modifier
        .fillMaxWidth()
        .padding(32.dp)
        .clip(RoundedCornerShape(8.dp))
        .background(Color(0xBD1E1E20))
        .border(0.75.dp, Color.White.copy(alpha = 0.34f), RoundedCornerShape(8.dp))
        .padding(22.dp)
        .testTag("watermark-delete-dialog"),
    ) {
      Text(
        text = stringResource(R.string.watermark_library_delete_message, name),
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 21.2.sp,
      )
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
      ) {
        ConfirmButton(
          text = stringResource(R.string.cancel),
          primary = false,
          onClick = onCancel,
          modifier = Modifier.weight(1f).testTag("watermark-delete-cancel"),
        )
        ConfirmButton(
          text = stringResource(R.string.delete),
          primary = true,
          onClick = onConfirm,
          modifier = Modifier.weight(1f).testTag("watermark-delete-confirm"),
        )
      }
    }
  }
}

/**
 * Primary is a solid red fill with no border; secondary is a faint white fill with a thin white
 * outline.
 */
@Composable
private fun ConfirmButton(
  text: String,
  primary: Boolean,
  onClick: () -> Unit,
  modifier: Modifier,
) {
  Box(
    contentAlignment = Alignment.Center,
    modifier = modifier
      .height(46.dp)
      .clip(RoundedCornerShape(6.dp))
      .background(if (primary) Color(0xE6DC3C28) else Color.White.copy(alpha = 0.14f))
      .border(
        if (primary) 0.dp else 0.75.dp,
        if (primary) Color.Transparent else Color.White.copy(alpha = 0.28f),
        RoundedCornerShape(6.dp),
      )
      .clickable(role = Role.Button, onClick = onClick),
  ) {
    Text(
      text = text,
      color = Color.White,
      fontSize = 16.sp,
      fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Medium,
    )
  }
}
