/*
 * Builds two dialogs on a shared frosted-card look. GlassDialog supplies the window, the
 * translucent surface and a centred column, and GlassButton supplies the rounded button with black
 * text. The update dialog shows a version line, a message, an optional scrollable history and two
 * buttons. The hint dialog shows an optional title, a description and one full-width button. Both
 * hand onDismiss to the Dialog, so a tap outside or Back calls it without any button being
 * pressed.
 */
package com.example.remote_camera.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.remote_camera.R
import com.example.remote_camera.util.APIService
import com.example.remote_camera.util.VersionChecker

/**
 * Used by both the border and the surface, so the rim and the fill follow the same 20 dp corners.
 */
private val GlassShape = RoundedCornerShape(20.dp)
/**
 * Default fill of GlassButton; the update dialog's "Later" button overrides it with grey.
 */
private val Pink = Color(0xFFFFC0CB)

/**
 * Frosted card: translucent white with a light rim, on a dialog that a tap outside or Back dismisses.
 */
@Composable
private fun GlassDialog(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        // Takes 88% of the dialog width. The 88%-alpha white fill with a 70%-alpha white border
        // gives the frosted card and its light rim.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .border(1.dp, Color.White.copy(alpha = 0.7f), GlassShape),
            shape = GlassShape,
            color = Color.White.copy(alpha = 0.88f),
            shadowElevation = 8.dp
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                content = content
            )
        }
    }
}

@Composable
private fun GlassButton(text: String, onClick: () -> Unit, modifier: Modifier, containerColor: Color = Pink) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = Color.Black)
    ) {
        Text(text = text, fontSize = 15.sp)
    }
}

/**
 * Offers a newer version: its number, the message, the version history (comments in the system language), "Later"
 * (dismiss) and "Update".
 */
@Composable
fun GlassStyleUpdateDialog(
    onDismiss: () -> Unit,
    versionNumber: String,
    versionHistory: List<APIService.VersionHistoryItem>,
    onUpdate: () -> Unit
) {
    // Read once per composition. "zh" picks commentZh for every history item; any other language
    // picks commentEn.
    val chinese = VersionChecker.getSystemLanguage() == "zh"
    GlassDialog(onDismiss) {
        Text(
            text = stringResource(R.string.update_dialog_title),
            color = Color.Black,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "${stringResource(R.string.version)} $versionNumber",
            color = Color.Black.copy(alpha = 0.6f),
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp)
        )
        Text(
            text = stringResource(R.string.update_dialog_message),
            color = Color.Black,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        if (versionHistory.isNotEmpty()) {
            // Capped at 220 dp and scrollable, so a long history cannot push the buttons out of
            // the dialog.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
                    .heightIn(max = 220.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each item falls back to the generic comment when the localised one is empty. If
                // that is empty too, only the version line is drawn for that item.
                versionHistory.forEach { item ->
                    val comment = (if (chinese) item.commentZh else item.commentEn).ifEmpty { item.comment }
                    Text(text = item.version, color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    if (comment.isNotEmpty()) {
                        Text(text = comment, color = Color.Black.copy(alpha = 0.7f), fontSize = 13.sp, lineHeight = 18.sp)
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
        // Both buttons take weight(1f), so "Later" and "Update" split the row evenly after the 12
        // dp gap.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            GlassButton(
                text = stringResource(R.string.update_dialog_cancel),
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                containerColor = Color(0xFFE0E0E0)
            )
            // This button only calls onUpdate. Nothing here calls onDismiss, so whether the dialog
            // closes after an update is up to the caller.
            GlassButton(
                text = stringResource(R.string.update_dialog_confirm),
                onClick = onUpdate,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * A hint with an optional title, a description and one button.
 */
@Composable
fun GlassStyleHintDialog(
    onDismiss: () -> Unit,
    title: String?,
    description: String,
    primaryButtonText: String,
    onPrimaryClick: () -> Unit
) {
    GlassDialog(onDismiss) {
        // A null title drops the heading together with its 12 dp bottom gap, so the description
        // starts at the top of the card.
        if (title != null) {
            Text(
                text = title,
                color = Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 12.dp)
            )
        }
        Text(
            text = description,
            color = Color.Black,
            fontSize = 15.sp,
            lineHeight = 22.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(20.dp))
        // Only onPrimaryClick runs on a tap. The dialog stays up unless the caller's callback
        // removes it.
        GlassButton(text = primaryButtonText, onClick = onPrimaryClick, modifier = Modifier.fillMaxWidth())
    }
}
