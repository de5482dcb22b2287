package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R

/**
 * Shared composable lambdas used by the watermark picker sheet.
 */
object WatermarkPickerSheetSlots {
    
    /**
     * Returns "Done" button text
     * White text
     */
    val doneTextButton: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.done),
            color = Color.White
        )
    }
    
    /**
     * Returns "Confirm" button text
     * White text
     */
    val confirmTextButton: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.confirm),
            color = Color.White
        )
    }
    
    /**
     * Returns large "Done" button text
     * Larger size with semi-bold weight
     */
    val largeDoneTextButton: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.done),
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
