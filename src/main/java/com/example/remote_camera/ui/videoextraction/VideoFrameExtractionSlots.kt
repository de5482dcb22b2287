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
 * Shared composable lambdas for the video frame extraction screens (the screen's and the watermark
 * overlay's).
 *
 * Each lambda is held in a val of a singleton object, so the same instance is passed on every
 * recomposition instead of a new one being built each time. The strings are looked up with
 * stringResource inside the lambda, at composition, not when the object is created, so the
 * text follows the current locale and configuration. The RowScope receiver lets these fill a
 * Button's content slot directly. previewScreen passes null and an empty callback, so the
 * screen must render without that argument and tolerate the callback doing nothing.
 */
object VideoFrameExtractionScreenSlots {
    
    /**
     * Returns "Activate Pro" button text
     * Bold white text
     */
    val activateProButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.activate_pro),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = Color.White
        )
    }
    
    /**
     * Returns "Close" button text
     * Medium weight
     */
    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.close),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }
    
    /**
     * Returns preview content
     * Shows the video frame extraction screen with a no-op callback
     */
    val previewScreen: @Composable () -> Unit = {
        VideoFrameExtractionScreen(null, { })
    }
}

/**
 * Shared composable lambdas used by the watermark overlay.
 */
object VideoFrameWatermarkOverlaySlots {
    
    /**
     * Returns "Done" button text for watermark overlay
     * Semi-bold white text, single line
     */
    val doneText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.done),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color.White,
            maxLines = 1
        )
    }
    
    /**
     * Returns "Replace Watermark" button text
     * Medium weight white text, single line
     */
    val watermarkReplaceText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.watermark_replace),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            color = Color.White,
            maxLines = 1
        )
    }
}
