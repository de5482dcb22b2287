/*
 * Renders one square, rounded, clickable tile for a day from a PhotoCleanerRangeSummary. The tile
 * shows either a blurred, cropped representative photo or a gradient placeholder, then a faint
 * border, a large centered day label with a drop shadow, and a red circular badge with the asset
 * count. The layers are children of one Box and paint in declaration order, so each later layer
 * covers the earlier ones. Any tap on the tile calls onClick, and every size comes from the
 * private DayGridItemDimens object.
 */
package com.example.remote_camera.ui.photocleaner.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary

@Composable
fun DayGridItem(
    daySummary: PhotoCleanerRangeSummary,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    // The label is built only when the filter is a PhotoCleanerFilter.Day with a non-null day, so
    // a day of 5 becomes "5日". Any other filter gives an empty label, and the tile still shows its
    // image and badge.
    val dayLabel = (daySummary.filter as? PhotoCleanerFilter.Day)?.day?.let { "${it}日" }.orEmpty()

    // aspectRatio(1f) makes the tile square at whatever width the grid gives it. clip comes before
    // clickable, so both the contents and the touch ripple keep the rounded corners.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(DayGridItemDimens.cornerRadius))
            .clickable(onClick = onClick)
    ) {
        val asset = daySummary.representativeAsset
        // Crop fills the whole square without distortion, and the blur keeps the photo in the
        // background behind the large day label.
        if (asset != null) {
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(asset.uri)
                    .crossfade(true)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .blur(DayGridItemDimens.blurRadius),
                contentScale = ContentScale.Crop
            )
        } else {
            // With no representative asset, a light-to-dark diagonal gradient fills the tile, so
            // the white label and the badge stay readable.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.linearGradient(
                            listOf(
                                Color.White.copy(alpha = 0.15f),
                                Color.Black.copy(alpha = 0.4f)
                            )
                        )
                    )
            )
        }

        // The border uses the same corner radius as the outer clip, so its outline follows the
        // rounded edge over either background.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .border(
                    width = 1.dp,
                    color = Color.White.copy(alpha = 0.1f),
                    shape = RoundedCornerShape(DayGridItemDimens.cornerRadius)
                )
        )

        // The shadow copy is declared first so that it paints underneath the white text.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Slightly offset dark copy serves as a drop shadow for the label
            Text(
                text = dayLabel,
                modifier = Modifier.offset(x = 1.dp, y = 1.dp),
                color = Color.Black.copy(alpha = 0.5f),
                fontSize = DayGridItemDimens.dateFontSize,
                fontWeight = FontWeight.SemiBold
            )
            // This unshifted white copy sits 1dp up and left of the shadow, which makes the dark
            // edge show only on the lower-right side.
            Text(
                text = dayLabel,
                color = Color.White,
                fontSize = DayGridItemDimens.dateFontSize,
                fontWeight = FontWeight.SemiBold
            )
        }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // align(TopEnd) overrides the parent's TopStart alignment for this child, so the count
            // badge sits in the top-right corner, inset by the padding.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(DayGridItemDimens.badgePadding)
                    .size(DayGridItemDimens.badgeSize)
                    .background(Color.Red, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Setting lineHeight equal to the font size keeps the text's line box tight, so
                // the number stays centered vertically in the 20dp circle.
                Text(
                    text = daySummary.assetCount.toString(),
                    color = Color.White,
                    fontSize = DayGridItemDimens.badgeFontSize,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = DayGridItemDimens.badgeFontSize
                )
            }
        }
    }
}

/**
 * Holds the tile's fixed dp and sp sizes in one place, so the clip and border radii stay matched.
 */
private object DayGridItemDimens {
    val itemSize = 100.dp
    val cornerRadius = 12.dp
    val badgePadding = 6.dp
    val badgeSize = 20.dp
    val blurRadius = 3.dp
    val dateFontSize = 40.sp
    val badgeFontSize = 11.sp
}
