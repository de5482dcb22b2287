/*
 * Three alert dialogs for the stages of an export: progress with a cancel button, success with an
 * optional HDR note, and failure with a message. Their titles and button labels come from
 * ExportDialogSlots, so the previews there show the same content. The caller chooses which dialog
 * to show from its export state. It also supplies the callbacks that cancel the export or close
 * the dialog.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.remote_camera.R

/** Export in progress: the share done so far (0..1) and a cancel button. Only cancel closes it. */
@Composable
fun ExportingDialog(progress: Float, onCancel: () -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text(stringResource(R.string.exporting)) },
        text = {
            Column {
                // Progress is clamped before it reaches both the bar and the label. A value of 1.2
                // shows a full bar and 100%, and a negative value shows an empty bar and 0%.
                LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                // toInt truncates, so 0.456 becomes 45.6 and shows as 45%. 100% appears only once
                // progress reaches 1.
                Text("${(progress.coerceIn(0f, 1f) * 100).toInt()}%")
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onCancel, content = ExportDialogSlots.cancelButtonText) },
    )
}

/** The export is in the gallery; an HDR export adds a note on where it looks best. */
@Composable
fun ExportSuccessDialog(isHdr: Boolean, onDismiss: () -> Unit) {
    // A back press or a tap outside calls the same onDismiss as the confirm button. Any way of
    // closing the dialog has the same effect.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ExportDialogSlots.exportSuccessTitle,
        text = {
            Text(stringResource(R.string.export_success_message) + if (isHdr) "\n" + stringResource(R.string.export_hdr_note) else "")
        },
        confirmButton = { TextButton(onClick = onDismiss, content = ExportDialogSlots.successConfirmButtonText) },
    )
}

/**
 * The message is shown as given, under the title drawn in the error colour. Any dismissal calls
 * onDismiss.
 */
@Composable
fun ExportErrorDialog(message: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ExportDialogSlots.exportFailedTitle,
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onDismiss, content = ExportDialogSlots.errorConfirmButtonText) },
    )
}
