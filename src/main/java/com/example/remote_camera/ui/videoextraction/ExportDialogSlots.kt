package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.remote_camera.R

/** Shared composable lambdas used by the export dialogs and their previews. */
public object ExportDialogSlots {
  /** Label of the cancel button. */
  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  /** Label of the confirm button in the success dialog. */
  internal val successConfirmButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.confirm))
  }

  /** Title of the success dialog: gallery icon followed by the success text. */
  internal val exportSuccessTitle: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The null contentDescription makes the icon decorative for accessibility services, so
      // screen readers announce only the success text beside it. The drawable comes from the
      // platform, not from the app's resources.
      Icon(
        painter = painterResource(android.R.drawable.ic_menu_gallery),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.primary
      )
      // This fixed 8 dp gap separates the 24 dp icon from the text. Because the Row centres
      // children vertically, the text lines up with the icon's middle.
      Spacer(Modifier.width(8.dp))
      // stringResource resolves the title from the current configuration, so it follows the device
      // locale.
      Text(stringResource(R.string.export_success))
    }
  }

  /** Label of the confirm button in the error dialog. */
  internal val errorConfirmButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.confirm))
  }

  /** Title of the error dialog, drawn in the error colour. */
  internal val exportFailedTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.export_failed), color = MaterialTheme.colorScheme.error)
  }

  /** Preview of the progress dialog at 45 %. */
  internal val exportingDialogPreview: @Composable () -> Unit = {
    ExportingDialog(0.45f, {})
  }

  /** Preview of the success dialog for a non-HDR export. */
  internal val exportSuccessDialogPreview: @Composable () -> Unit = {
    ExportSuccessDialog(false, {})
  }

  /** Preview of the success dialog for an HDR export. */
  internal val hdrExportSuccessDialogPreview: @Composable () -> Unit = {
    ExportSuccessDialog(true, {})
  }

  /** Preview of the error dialog with a sample message. */
  internal val exportErrorDialogPreview: @Composable () -> Unit = {
    ExportErrorDialog("\u89c6\u9891\u683c\u5f0f\u4e0d\u652f\u6301", {})
  }
}
