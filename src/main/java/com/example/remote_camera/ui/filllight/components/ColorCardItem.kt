/*
 * Draws one entry of a color list as a tappable 48dp circle filled with that item's color, with a
 * small white label under it. Tapping writes the item's color into the view model's bgColor. On
 * recomposition, the circle whose color equals bgColor gets the white selection ring.
 */
package com.example.remote_camera.ui.filllight.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.viewmodel.FillLightViewModel

@Composable
fun ColorCardItem(
    scope: LazyItemScope,
    index: Int,
    items: List<FillLightViewModel.ColorItem>,
    viewModel: FillLightViewModel
) {
    // Throws IndexOutOfBoundsException unless index is in 0 until items.size.
    val item = items[index]
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The lambda is remembered with viewModel and item as keys, so one instance is reused
        // across recompositions until either key changes.
        val clickHandler = remember(viewModel, item) {
            {
                // Selection is matched by color, not by item, so two items with the same color
                // both show the ring after either is tapped.
                viewModel.bgColor = item.color
            }
        }
        // Only the item whose color equals bgColor gets a 2dp white ring; the others get a
        // zero-width transparent border (zero width draws a hairline), so every circle stays 48dp.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(item.color)
                .border(
                    width = if (viewModel.bgColor == item.color) 2.dp else 0.dp,
                    color = if (viewModel.bgColor == item.color) Color.White else Color.Transparent,
                    shape = CircleShape
                )
                .clickable(onClick = clickHandler)
        )
        // Leaves a fixed 4dp gap between the circle and its label.
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = item.label,
            color = Color.White,
            fontSize = 10.sp
        )
    }
}
