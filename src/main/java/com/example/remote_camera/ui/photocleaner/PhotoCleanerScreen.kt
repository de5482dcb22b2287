/*
 * Runs the swipe review of one range of photos and the system-confirmed delete of the marked ones.
 * PhotoCleanerViewModel, one per filter id, holds the photo list, the current index, the marked
 * ids with their total size, and the pending delete request; this screen reads them as state and
 * calls back to mark, unmark, advance and delete. A drag moves the top card through two
 * Animatables. On release, handleSwipeEnd gets the quarter-width threshold and onSwipe. onSwipe
 * records the choice, advances the index and hands the card to a FlyingCard that animates it away,
 * while the thumbnail strip follows the index.
 */
package com.example.remote_camera.ui.photocleaner

import android.app.Activity
import android.app.Application
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.remote_camera.ui.components.formatSize
import com.example.remote_camera.R
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoItem
import com.example.remote_camera.viewmodel.PhotoCleanerViewModel
import com.example.remote_camera.viewmodel.PhotoCleanerViewModelFactory
import kotlinx.coroutines.launch

/**
 * Swipe review of one range: swipe left marks the photo for deletion, swipe right keeps it (and
 * unmarks it); a tap on the card toggles its mark. The marked photos go in one system-confirmed
 * delete.
 */
@Composable
fun PhotoCleanerScreen(filter: PhotoCleanerFilter, onNavigateBack: () -> Unit) {
    val application = LocalContext.current.applicationContext as Application
    // Keyed on filter.id, so each range gets its own instance in the view model store, built by a
    // factory that is given the filter.
    val viewModel: PhotoCleanerViewModel = viewModel(
        key = filter.id,
        factory = PhotoCleanerViewModelFactory(application, filter)
    )
    val photos by viewModel.photos.collectAsState()
    // Index and marked ids stay as State objects rather than delegates, so they can be handed to
    // ThumbnailLazyItem, which reads them itself.
    val currentIndexState = viewModel.currentIndex.collectAsState()
    val markedPhotoIdsState = viewModel.markedPhotoIds.collectAsState()
    val markedSize by viewModel.markedSize.collectAsState()
    val intentSender by viewModel.intentSender.collectAsState()
    val currentIndex = currentIndexState.value

    // A confirmed system delete reports success to the view model; a cancel or any other result
    // only clears the pending request.
    val deleteLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) viewModel.onDeleteSuccess() else viewModel.clearIntentSender()
    }
    // Reruns each time the view model publishes a different intent sender; a null value launches
    // nothing.
    LaunchedEffect(intentSender) {
        intentSender?.let { deleteLauncher.launch(IntentSenderRequest.Builder(it).build()) }
    }

    val scope = rememberCoroutineScope()
    val offsetX = remember { Animatable(0f) }
    val rotation = remember { Animatable(0f) }
    val flyingPhotos = remember { mutableStateListOf<FlyingOutPhoto>() }
    // The screen width in dp from the configuration, converted to pixels. Example: 360 dp at
    // density 3 gives 1080 px and a swipe threshold of 270 px.
    val screenWidthPx = with(LocalDensity.current) { LocalConfiguration.current.screenWidthDp.dp.toPx() }
    val threshold = screenWidthPx / 4

    // Given the card's offset and rotation at release. The flying copy's id joins the photo id
    // with nanoTime, so swiping the same photo twice still gives two distinct keys. A left swipe
    // marks and any other direction unmarks. The live card snaps back to zero at once, because the
    // next photo now takes its place while the FlyingCard carries on from the start values.
    val onSwipe: (SwipeDirection, Float, Float) -> Unit = { direction, startOffset, startRotation ->
        photos.getOrNull(currentIndex)?.let { photo ->
            flyingPhotos += FlyingOutPhoto("${photo.id}-${System.nanoTime()}", photo, direction, startOffset, startRotation)
            if (direction == SwipeDirection.Left) viewModel.markPhoto(photo) else viewModel.unmarkPhoto(photo)
            // If the index moves past the last photo, getOrNull returns null, so no card is drawn
            // and a later onSwipe only resets the offsets.
            viewModel.setCurrentIndex(currentIndex + 1)
        }
        scope.launch {
            offsetX.snapTo(0f)
            rotation.snapTo(0f)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onNavigateBack,
                modifier = Modifier.clip(CircleShape).background(Color.White),
                content = photoCleanerBackIcon
            )
            Text(
                text = filter.getLocalizedTitle(),
                color = Color.White,
                fontSize = 18.sp,
                modifier = Modifier.weight(1f).padding(start = 12.dp)
            )
            // The position is shown one-based, and the counter is hidden while the list is empty.
            if (photos.isNotEmpty()) {
                Text(text = "${currentIndex + 1} / ${photos.size}", color = Color.White.copy(alpha = 0.7f))
            }
        }

        Box(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            photos.getOrNull(currentIndex)?.let { photo ->
                val isMarked = photo.id in markedPhotoIdsState.value
                PhotoCard(
                    photo = photo,
                    isMarked = isMarked,
                    modifier = Modifier
                        .testTag("photo_cleaner_card")
                        // Before graphicsLayer: drags are measured in the untranslated card's frame.
                        .pointerInput(photos, currentIndex) {
                            // The pointerInput keys restart this detector for each new list or
                            // index. A normal release uses the quarter-width threshold, and a
                            // cancelled drag passes Float.MAX_VALUE in its place, a distance no
                            // drag can exceed.
                            detectDragGestures(
                                onDragEnd = {
                                    scope.launch { handleSwipeEnd(scope, offsetX, rotation, threshold, onSwipe) }
                                },
                                onDragCancel = {
                                    scope.launch { handleSwipeEnd(scope, offsetX, rotation, Float.MAX_VALUE, onSwipe) }
                                }
                            ) { change, dragAmount ->
                                change.consume()
                                // Each drag step launches its own coroutine and passes only the
                                // horizontal delta; the vertical part of the drag is dropped.
                                scope.launch { swipeDragSnap(offsetX, dragAmount.x, rotation) }
                            }
                        }
                        .graphicsLayer {
                            // Offset and rotation are read inside the layer block, so animation
                            // frames redraw the layer without recomposing the card.
                            translationX = offsetX.value
                            rotationZ = rotation.value
                        }
                        .clickable { viewModel.toggleMark(photo) }
                )
            }
            // Drawn after the current card, so cards flying away appear above it. key(flying.id)
            // keeps each FlyingCard's Animatables and effect tied to its own entry when earlier
            // entries are removed.
            flyingPhotos.forEach { flying ->
                key(flying.id) {
                    FlyingCard(flying, screenWidthPx, markedPhotoIdsState.value) { flyingPhotos.remove(flying) }
                }
            }
        }

        val listState = rememberLazyListState()
        // Scrolls the strip to the current photo when the index or list size changes; the bound
        // check skips an index one past the last photo.
        LaunchedEffect(currentIndex, photos.size) {
            if (currentIndex < photos.size) listState.animateScrollToItem(currentIndex)
        }
        LazyRow(
            state = listState,
            modifier = Modifier.fillMaxWidth().height(72.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            contentPadding = PaddingValues(horizontal = 16.dp)
        ) {
            // Keys are photo ids. PhotoItemKey and PhotoItemContentType both look items up in this
            // same photos list by position.
            items(
                count = photos.size,
                key = PhotoItemKey({ _, photo -> photo.id }, photos),
                contentType = PhotoItemContentType(photos)
            ) { index ->
                ThumbnailLazyItem(this, index, photos, viewModel, currentIndexState, markedPhotoIdsState)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count comes from the marked id set. The button stays disabled at zero, so this
            // button cannot call deleteMarked with nothing marked.
            val markedCount = markedPhotoIdsState.value.size
            Text(
                text = "$markedCount · ${formatSize(markedSize)}",
                color = Color.White,
                modifier = Modifier.weight(1f).testTag("photo_cleaner_marked")
            )
            Button(
                onClick = { viewModel.deleteMarked() },
                enabled = markedCount > 0,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935))
            ) {
                Icon(Icons.Default.Delete, contentDescription = null)
                Text(text = stringResource(R.string.delete), modifier = Modifier.padding(start = 6.dp))
            }
        }
    }
}

/**
 * Shared by the live card and FlyingCard. The border is always 3 dp wide, red when marked and
 * transparent otherwise, and a marked photo also gets a delete icon in its top-right corner.
 */
@Composable
private fun PhotoCard(photo: PhotoItem, isMarked: Boolean, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(shape)
            .background(Color.White.copy(alpha = 0.1f))
            .border(3.dp, if (isMarked) Color(0xFFE53935) else Color.Transparent, shape)
    ) {
        // Crop fills the rounded card whatever the photo's aspect ratio; the faint white
        // background shows until the image appears or if loading fails.
        AsyncImage(
            model = photo.uri,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        if (isMarked) {
            Icon(
                Icons.Default.Delete,
                contentDescription = null,
                tint = Color(0xFFE53935),
                modifier = Modifier.align(Alignment.TopEnd).padding(12.dp).size(32.dp)
            )
        }
    }
}

/** A swiped card on its way off screen; removed from the screen's list once the fly-off ends. */
@Composable
private fun FlyingCard(
    flying: FlyingOutPhoto,
    screenWidthPx: Float,
    markedIds: Set<Long>,
    onFinished: () -> Unit
) {
    val offsetX = remember { Animatable(flying.startOffset) }
    val rotation = remember { Animatable(flying.startRotation) }
    // Example: on a 1080 px wide screen a left swipe heads for -1620 px and -30 degrees, and a
    // right swipe for the mirror values.
    val sign = if (flying.direction == SwipeDirection.Left) -1f else 1f
    // Rotation runs in a child coroutine while the offset animation runs in the effect itself, so
    // both play at once; onFinished is given only to the offset animation.
    LaunchedEffect(Unit) {
        launch { animateFlyingRotation(rotation, sign * 30f) }
        animateFlyingOffset(offsetX, sign * screenWidthPx * 1.5f, onFinished)
    }
    // Mark state is read from the live set passed in, so the flying card's border follows the view
    // model's marked ids.
    PhotoCard(
        photo = flying.item,
        isMarked = flying.item.id in markedIds,
        modifier = Modifier.graphicsLayer {
            translationX = offsetX.value
            rotationZ = rotation.value
        }
    )
}

/** A thumbnail of the strip: white frame when it is the current photo, red tint when marked. */
@Composable
internal fun ThumbnailItem(item: PhotoItem, isSelected: Boolean, isMarked: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(shape)
            .border(2.dp, if (isSelected) Color.White else Color.Transparent, shape)
            .clickable(onClick = onClick)
    ) {
        AsyncImage(
            model = item.uri,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The overlay is drawn after the image, so its partly transparent red covers the photo
        // while leaving it faintly visible.
        if (isMarked) {
            Box(
                modifier = Modifier.fillMaxSize().background(Color(0x99E53935)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Delete, contentDescription = null, tint = Color.White)
            }
        }
    }
}
