/*
 * Lays out the camera tab as a promo carousel that fills the height above a row of three
 * equal-width feature tiles, and each tile forwards its tap to one navigation callback. The
 * carousel page index is held here rather than in the carousel, so VideoCarousel and the page
 * indicator read the same value. VideoCarousel reports page changes through onIndexChange, and the
 * indicator follows on the next recomposition.
 */
package com.example.remote_camera.ui.camera

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R

/**
 * Camera tab home: the promo carousel with its page indicator, then the three feature entries.
 */
@Composable
fun CameraScreen(
    onNavigateToVideoSelector: () -> Unit,
    onNavigateToFillLight: () -> Unit,
    onNavigateToPhotoCleaner: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Starts at page 0. rememberSaveable keeps the current page when the activity is recreated,
    // for example on rotation.
    var carouselIndex by rememberSaveable { mutableIntStateOf(0) }
    Column(modifier = modifier.background(Color(0xFFF5F5F7))) {
        // weight(1f) gives the carousel all the height left over after the feature row, which
        // takes only its measured height.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            VideoCarousel(currentIndex = carouselIndex, onIndexChange = { carouselIndex = it })
            // Drawn after the carousel inside the Box, so it sits on top, pinned bottom-left. The
            // stateDescription lets screen readers announce the position; for example, index 1
            // with three videos reads "2/3".
            VideoIndicator(
                selectedIndex = carouselIndex,
                count = carouselVideos.size,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(20.dp)
                    .semantics { stateDescription = "${carouselIndex + 1}/${carouselVideos.size}" }
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each tile gets weight(1f), so the three split the row width equally after the two 12
            // dp gaps.
            FeatureEntry(Icons.Default.VideoLibrary, R.string.feature_video_frame, onNavigateToVideoSelector, Modifier.weight(1f))
            FeatureEntry(Icons.Default.WbSunny, R.string.feature_fill_light, onNavigateToFillLight, Modifier.weight(1f))
            FeatureEntry(Icons.Default.CleaningServices, R.string.feature_album_cleanup, onNavigateToPhotoCleaner, Modifier.weight(1f))
        }
    }
}

/**
 * One tappable tile. clip comes before background and clickable, so both the white fill and the
 * touch ripple follow the 16 dp rounded corners.
 */
@Composable
private fun FeatureEntry(icon: ImageVector, @StringRes label: Int, onClick: () -> Unit, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // contentDescription is null because the text label below already names the tile for
        // accessibility services.
        Icon(imageVector = icon, contentDescription = null, tint = Color.Black, modifier = Modifier.size(28.dp))
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = stringResource(label), color = Color.Black, fontSize = 13.sp)
    }
}
