/*
 * Shows the last captured photo as a small, bordered, rounded thumbnail loaded through Coil, and
 * draws nothing while no photo uri exists.
 */
package com.example.remote_camera.ui.filllight.components

import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.remote_camera.R

/**
 * Thumbnail of the last photo taken; nothing is shown before the first one.
 */
@Composable
fun PreviewImageView(
    imageUri: Uri?,
    modifier: Modifier = Modifier
) {
    // The early return emits no node, so the thumbnail takes up no space until a uri arrives.
    if (imageUri == null) return
    // crossfade(true) fades each new photo in. Crop fills the 48 dp square, and clip and border
    // share the same 8 dp shape so the white frame follows the corners.
    AsyncImage(
        model = ImageRequest.Builder(LocalContext.current).data(imageUri).crossfade(true).build(),
        contentDescription = stringResource(R.string.last_photo_preview),
        contentScale = ContentScale.Crop,
        modifier = modifier
            .size(48.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(2.dp, Color.White, RoundedCornerShape(8.dp))
    )
}
