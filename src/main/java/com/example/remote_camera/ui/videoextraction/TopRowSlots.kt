package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the top row. */
public object TopRowSlots {
  /** Back chevron in the glyph colour. */
  internal val backChevronGlyph: @Composable () -> Unit = {
    BackChevronGlyph(GlyphColor, Modifier.size(BACK_GLYPH_WIDTH, BACK_GLYPH_HEIGHT))
  }

  /** Outlined settings icon in the glyph colour. */
  internal val settingsIcon: @Composable () -> Unit = {
    Icon(
      Icons.Outlined.Settings,
      contentDescription = null,
      modifier = Modifier.size(20.dp),
      tint = GlyphColor
    )
  }

  /** Help glyph: a medium-weight "?" in the glyph colour. */
  internal val helpGlyph: @Composable () -> Unit = {
    Text("?", color = GlyphColor, fontSize = HELP_GLYPH_SIZE, fontWeight = FontWeight.Medium)
  }
}
