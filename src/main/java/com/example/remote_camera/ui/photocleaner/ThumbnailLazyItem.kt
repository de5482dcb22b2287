/*
 * Renders one thumbnail entry: looks up the item by index, derives whether it is the current
 * selection and whether its id is marked, and hands these with a click handler to ThumbnailItem.
 * Reading both State values during composition makes the entry recompose when the current index or
 * the marked set changes.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.example.remote_camera.feature.photocleaner.model.PhotoItem
import com.example.remote_camera.viewmodel.PhotoCleanerViewModel

/** Bridges LazyRow's item scope to the ThumbnailItem rendering. */
@Composable
internal fun ThumbnailLazyItem(
    scope: LazyItemScope,
    index: Int,
    items: List<PhotoItem>,
    viewModel: PhotoCleanerViewModel,
    currentIndexState: State<Int>,
    markedPhotoIdsState: State<Set<Long>>
) {
    val item = items[index]
    val isSelected = index == currentIndexState.value
    // Marking is matched by photo id, while selection is matched by position.
    val isMarked = item.id in markedPhotoIdsState.value

    // Click handler remembered per view model and index.
    val onClick = remember(viewModel, index) { SetCurrentIndexHandler(viewModel, index) }

    // Because the handler is remembered, the same onClick instance is passed across recompositions
    // until the view model or index changes.
    ThumbnailItem(
        item = item,
        isSelected = isSelected,
        isMarked = isMarked,
        onClick = onClick
    )
}
