/*
 * Builds a fixed-height Compose top bar whose three clusters are aligned independently inside one
 * Box: back and more buttons at the bottom-left, a mode pill in the centre, and optional feature
 * buttons plus help at the bottom-right. The bar keeps no state of its own. Every tap goes to a
 * caller-supplied lambda, so the caller must hold the selected mode and the HDR and
 * light-enhancement flags and pass them back in. CircleButton and ModePill give the controls a
 * shared shadowed disc style.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.remote_camera.R

/** 顶部栏：左下为返回/更多按钮，居中为模式胶囊，右下为光线增强或 HDR 按钮与帮助按钮；按钮均为 36×36 圆形。 */
@Composable
fun TopRow(
    onBackClick: () -> Unit,
    onMoreClick: () -> Unit = {},
    onHelpClick: () -> Unit = {},
    selectedMode: ExtractionMode,
    onDropdownToggle: () -> Unit,
    showHdr: Boolean = false,
    showLightEnhancement: Boolean = false,
    lightEnhancementOn: Boolean = false,
    onLightEnhancementClick: () -> Unit = {},
    onLightEnhancementPositioned: (Offset) -> Unit = {},
    /** HDR 开关状态，默认开启。 */
    hdrOn: Boolean = true,
    onHdrClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Height and horizontal padding apply to the whole Box, so all three clusters sit inside the
    // same 52dp tall, 24dp inset area and line up along its bottom edge.
    Box(
        modifier = modifier
            .height(52.dp)
            .padding(horizontal = 24.dp),
    ) {
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            CircleButton(
                onClick = onBackClick,
                contentDescription = stringResource(R.string.back),
            ) { BackChevronGlyph(GlyphColor, Modifier.size(BACK_GLYPH_WIDTH, BACK_GLYPH_HEIGHT)) }
            // Only the width of the dots glyph is fixed here, so its height comes from
            // MoreDotsGlyph itself.
            CircleButton(
                onClick = onMoreClick,
                contentDescription = stringResource(R.string.more_settings),
                content = { MoreDotsGlyph(GlyphColor, Modifier.width(22.dp)) },
            )
        }

        // This wrapper fills the full padded width, so the pill is centred on the bar rather than
        // in the gap between the side rows, whatever their widths.
        Box(
            Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter),
        ) {
            ModePill(
                mode = selectedMode,
                onClick = onDropdownToggle,
                modifier = Modifier.align(Alignment.Center),
            )
        }

        Row(
            modifier = Modifier.align(Alignment.BottomEnd),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // 显示光线增强按钮时上报其中心位置；否则按需显示 HDR 按钮。
            if (showLightEnhancement) {
                // Light enhancement wins over HDR: if showLightEnhancement and showHdr are both
                // true, only this button appears. Its centre, taken from boundsInRoot, is sent to
                // onLightEnhancementPositioned each time a global position is reported.
                CircleButton(
                    onClick = onLightEnhancementClick,
                    contentDescription = stringResource(R.string.light_enhancement_title),
                    modifier = Modifier.onGloballyPositioned { coords ->
                        onLightEnhancementPositioned(coords.boundsInRoot().center)
                    },
                    discAlpha = 0.96f,
                    elevation = 3,
                    content = { LightEnhancementIcon(lightEnhancementOn, GlyphColor, Modifier.size(36.dp)) },
                )
            } else if (showHdr) {
                CircleButton(
                    onClick = onHdrClick,
                    contentDescription = stringResource(R.string.hdr),
                    content = { HdrIcon(hdrOn, GlyphColor, Modifier.size(36.dp)) },
                )
            }
            // 帮助按钮。
            CircleButton(
                onClick = onHelpClick,
                contentDescription = stringResource(R.string.help),
                content = { Text(text = "?", color = GlyphColor, fontSize = HELP_GLYPH_SIZE) },
            )
        }
    }
}

@Composable
private fun ModePill(
    mode: ExtractionMode,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(10.dp)
    // Shadow comes before clip so the shadow follows the rounded shape. Clip comes before
    // background and clickable so both the fill and the touch ripple stay inside the corners.
    // Padding comes last, so the padded area is still clickable.
    Row(
        modifier = modifier
            .shadow(2.dp, shape)
            .clip(shape)
            // 半透明白色叠加在白底上。
            .background(DiscColor.copy(alpha = 0.8f).compositeOver(Color.White))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The when is an expression with no else branch, so it must cover every ExtractionMode
        // value. Adding a mode will not compile until it gets a string here.
        val label = stringResource(
            when (mode) {
                ExtractionMode.STATIC_IMAGE -> R.string.mode_static_image
                ExtractionMode.LIVE_PHOTO -> R.string.mode_live_photo
                ExtractionMode.VIDEO -> R.string.mode_video
            },
        )
        Text(text = label, color = GlyphColor, fontSize = MODE_LABEL_SIZE, fontWeight = FontWeight.SemiBold)
        ChevronDownGlyph(
            GlyphColor,
            Modifier.size(PILL_CHEVRON_WIDTH, PILL_CHEVRON_HEIGHT),
        )
    }
}

@Composable
private fun CircleButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    discAlpha: Float = 0.8f,
    elevation: Int = 2,
    content: @Composable () -> Unit,
) {
    // Size is set first so that shadow, clip and the click area all use the 36dp circle. The
    // elevation Int is turned into dp, so the default 2 gives a 2dp shadow.
    Box(
        modifier = modifier
            .size(36.dp)
            .shadow(elevation.dp, CircleShape)
            .clip(CircleShape)
            // 以白为底叠加半透明白色圆盘。
            .background(DiscColor.copy(alpha = discAlpha).compositeOver(Color.White))
            .clickable(onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) { content() }
}

// 返回图标的可见尺寸。
internal val BACK_GLYPH_WIDTH = 12.dp

/**
 * Together with the width above, this sets the back chevron's box to 12 by 19 dp.
 */
internal val BACK_GLYPH_HEIGHT = 19.dp

/**
 * Width of the chevron drawn after the mode label in the pill.
 */
private val PILL_CHEVRON_WIDTH = 11.dp

private val PILL_CHEVRON_HEIGHT = 7.dp

/**
 * Text size of the "?" in the help button.
 */
internal val HELP_GLYPH_SIZE = 20.sp

private val MODE_LABEL_SIZE = 16.sp

/**
 * Each control draws this colour over white, using its own alpha.
 */
private val DiscColor = Color.White

/**
 * The one colour used by every glyph and label in the bar.
 */
internal val GlyphColor = Color.Black
