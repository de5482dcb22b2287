/*
 * Draws the light-enhancement chooser as a Compose card and turns touches into callback calls.
 * Beyond animation and decoded-image state, it keeps no state of its own. LightEnhancementPanel
 * reads the caller's enabled flag, selected level and encoded frames. It derives all sizes from
 * its measured bounds through LightEnhancementPanelGeometry and hands each frame to LevelPreview
 * or LevelCard. Those decode their bytes with rememberDecoded, which runs decode off the main
 * thread and keeps the result per composable. Taps on the cross, switch, cards and hint row, and a
 * downward drag over the card, go straight to the matching callback, so the caller must feed the
 * new state back in for anything to change.
 */
package com.example.remote_camera.ui.videoextraction

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R
import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementLevel
import com.example.remote_camera.videoextraction.lightenhancement.LightEnhancementPanelGeometry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * The light-enhancement panel: a rounded white card with a centred title, a close cross and an
 * iOS-style switch, a swipe-down hint, a large preview, a row of level cards (the original frame
 * plus every offered level) and a red effect-hint row.
 *
 * It is a purely visual layer: every decision (on/off, which level, dismissal, the effect hint)
 * is reported back through callbacks. Until all previews and the original frame are available,
 * and unless [previewsFailed] is set, missing previews are drawn as a moving rainbow gradient.
 */

/** A downward drag of more than this (raw px, summed over the gesture) dismisses the panel. */
private const val DISMISS_DRAG_PX = 12f

/**
 * The panel surface is nearly opaque (alpha 0.97), and its shadow uses one translucent colour for
 * both ambient and spot light; HintRed colours both the icon and the text of EffectHint.
 */
private val PanelBackground = Color(0xFFFCFCFD).copy(alpha = 0.97f)
private val PanelBorder = Color.White.copy(alpha = 0.88f)
private val PanelInnerGlow = Color.White.copy(alpha = 0.72f)          // bright inner top-edge rim light
private val PanelShadowColor = Color.Black.copy(alpha = 0.18f)
private val PanelShadowElevation = 16.dp
private val CardBackground = Color(0xFF1C1C1E)
private val SwitchOn = Color(0xFF34C759)
private val SwitchOff = Color(0xFF787880).copy(alpha = 0.16f)
private val HintRed = Color(0xFFB42318)

/** Rainbow used by the while-loading effect. */
private val SpectrumColors = listOf(
    Color(0xFFFFB056),
    Color(0xFFDA5BF7),
    Color(0xFF4BD0FF),
    Color(0xFFFFB056),
)

/**
 * The caller owns all state: previews is keyed by level, original is the unenhanced frame, and a
 * non-null selectedPreview overrides whatever the big preview would otherwise show. Recomposing
 * with new values is the only way the panel changes what it displays.
 */
@Composable
fun LightEnhancementPanel(
    enabled: Boolean,
    selected: LightEnhancementLevel,
    previews: Map<LightEnhancementLevel, ByteArray>,
    original: ByteArray?,
    previewsFailed: Boolean,
    selectedPreview: ByteArray?,
    onEnabledChange: (Boolean) -> Unit,
    onLevelSelected: (LightEnhancementLevel) -> Unit,
    onEffectHintClick: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Card previews are only shown once every offered level has a preview and the original exists;
    // until then a moving rainbow loading effect is drawn instead of a spinner.
    val previewsReady = previews.size == LightEnhancementLevel.offered.size && original != null
    // Once previewsFailed is set the rainbow stops even while frames are missing, so empty slots
    // fall back to the plain dark card background.
    val showLoadingEffect = !previewsReady && !previewsFailed
    val panelShape = RoundedCornerShape(30.dp)
    val latestOnDismiss by rememberUpdatedState(onDismiss)
    // Width is 80% of the parent, and height fills the parent but never exceeds 659dp; the
    // measured result becomes the maxWidth and maxHeight read in the content block.
    BoxWithConstraints(
        modifier
            .fillMaxWidth(0.80f)
            .fillMaxHeight()
            // Cap the panel height.
            .heightIn(max = 659.dp)
            // drop shadow
            .shadow(elevation = PanelShadowElevation, shape = panelShape,
                ambientColor = PanelShadowColor, spotColor = PanelShadowColor)
            .clip(panelShape)
            .background(PanelBackground)
            .border(1.dp, PanelBorder, panelShape)
            // inner top-edge rim light (1px bright line just under the top border)
            .drawWithContent {
                drawContent()
                // The rim runs from 30dp in from each side, the same as the corner radius, so the
                // 1dp line stays on the straight top edge and does not cross the rounded corners;
                // it sits 1dp down, just inside the 1dp border.
                val inset = 1.dp.toPx()
                val rim = 30.dp.toPx()
                drawLine(PanelInnerGlow, Offset(rim, inset), Offset(size.width - rim, inset),
                    strokeWidth = inset)
            }
            // swipe down anywhere on the card to dismiss
            .pointerInput(Unit) {
                // dragAmount is the delta of a single drag event, so the gesture's total is summed:
                // a drag, slow or fast, calls onDismiss once, when its total passes 12px. The
                // handler outlives recompositions, so it calls the latest onDismiss.
                var dragged = 0f
                // Each gesture restarts the running total. Example: deltas of 5, 4 and 6px give
                // totals of 5, 9 and 15, so onDismiss fires on the third event; later events fail
                // the guard until the next drag starts. Upward movement adds negative deltas and
                // pulls the total back down.
                detectVerticalDragGestures(onDragStart = { dragged = 0f }) { _, dragAmount ->
                    if (dragged <= DISMISS_DRAG_PX) {
                        dragged += dragAmount
                        if (dragged > DISMISS_DRAG_PX) latestOnDismiss()
                    }
                }
            },
    ) {
        // Derive every dimension from the measured panel size.
        val previewHeightDp = LightEnhancementPanelGeometry.previewHeightDp(maxHeight.value)
        // The chain is ordered: content width comes from the panel width, card width from content
        // width, and card height from card width. Every value is a plain Float of dp, turned into
        // Dp only where it is applied.
        val contentWidthDp = LightEnhancementPanelGeometry.contentWidthDp(maxWidth.value)
        val cardWidthDp = LightEnhancementPanelGeometry.cardWidthDp(contentWidthDp)
        val cardHeightDp = LightEnhancementPanelGeometry.cardHeightDp(cardWidthDp)

        Column(
            modifier = Modifier.fillMaxSize().padding(top = 14.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TitleRow(
                enabled = enabled,
                onEnabledChange = onEnabledChange,
                onDismiss = onDismiss,
                width = contentWidthDp,
            )
            Spacer(Modifier.height(2.dp))
            SwipeHint()

            // Big preview: the given selected-level frame if any, otherwise the original when off
            // or the selected level's preview when on.
            Spacer(Modifier.height(17.dp))
            // Unlike the cards, the big preview is not gated on previewsReady, and the rainbow is
            // drawn only when no bitmap is available. Example: with enhancement on and only the
            // selected level's frame present, that frame shows here while every card still
            // animates.
            LevelPreview(
                preview = selectedPreview ?: previewFor(
                    selected = selected,
                    enabled = enabled,
                    previews = previews,
                    original = original,
                ),
                loading = showLoadingEffect,
                width = contentWidthDp,
                height = previewHeightDp,
            )

            Spacer(Modifier.height(14.2.dp))
            // The row is given the same width as the big preview, so its cards line up under it.
            Row(
                modifier = Modifier.width(contentWidthDp.dp),
                horizontalArrangement = Arrangement.spacedBy(7.74.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The original card stands for the off state: it is highlighted whenever
                // enhancement is off, whatever level is selected, and tapping it asks the caller
                // to turn enhancement off.
                LevelCard(
                    label = stringResource(R.string.light_enhancement_level_original),
                    preview = if (previewsReady) original else null,
                    loading = showLoadingEffect,
                    width = cardWidthDp,
                    height = cardHeightDp,
                    selected = !enabled,
                    onClick = { onEnabledChange(false) },
                )
                // Cards follow the order of LightEnhancementLevel.offered. A tap only reports the
                // level and does not call onEnabledChange, so while the switch is off a tapped
                // card stays unhighlighted unless the caller also turns enhancement on.
                for (level in LightEnhancementLevel.offered) {
                    LevelCard(
                        label = stringResource(level.labelResId),
                        preview = if (previewsReady) previews[level] else null,
                        loading = showLoadingEffect,
                        width = cardWidthDp,
                        height = cardHeightDp,
                        selected = enabled && level == selected,
                        onClick = { onLevelSelected(level) },
                    )
                }
            }

            // The weighted spacer takes all leftover height, pushing the effect hint to the bottom
            // of the panel.
            Spacer(Modifier.weight(1f))
            EffectHint(onClick = onEffectHintClick)
        }
    }
}

/**
 * The three children are placed in one fixed-height Box by alignment rather than in a Row, so the
 * title stays centred on the full width whatever the sizes of the cross and the switch.
 */
@Composable
private fun TitleRow(
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    width: Float,
) {
    // Full content width: close cross at the start, centred title, switch at the end.
    Box(Modifier.width(width.dp).height(28.dp)) {
        // Close cross at the far left.
        Canvas(
            Modifier
                .align(Alignment.CenterStart)
                .offset(x = (-8).dp)
                .size(28.dp)
                .clickable { onDismiss() },
        ) {
            // Both strokes scale with the canvas, which is shifted 8dp left of the content edge.
            // On its 28dp size the cross starts about 8.96dp in from each corner and is about
            // 2.1dp thick; the Stroke object is used only for its width.
            val inset = size.minDimension * 0.32f
            val stroke = Stroke(width = size.minDimension * 0.075f)
            drawLine(Color.Black, Offset(inset, inset),
                Offset(size.width - inset, size.height - inset), strokeWidth = stroke.width)
            drawLine(Color.Black, Offset(size.width - inset, inset),
                Offset(inset, size.height - inset), strokeWidth = stroke.width)
        }
        Text(
            text = stringResource(R.string.light_enhancement_title),
            modifier = Modifier.align(Alignment.Center),
            color = Color(0xFF111216).copy(alpha = 0.92f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
        // The switch reports straight to onEnabledChange, the same callback the original card uses
        // with false.
        IosSwitch(
            enabled = enabled,
            onChange = onEnabledChange,
            modifier = Modifier.align(Alignment.CenterEnd),
        )
    }
}

/** iOS-style switch (51x31, sliding opaque-white knob). */
@Composable
private fun IosSwitch(
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The switch holds no checked state. Its 200ms animations follow the enabled argument, and a
    // tap only reports the inverted value, so it flips only after the caller passes the new value
    // back.
    val trackColor by animateColorAsState(
        targetValue = if (enabled) SwitchOn else SwitchOff,
        animationSpec = tween(200),
        label = "lightSwitchTrack",
    )
    // Knob travel keeps a 2dp margin on each side: off sits at x=2 and on at x=22, and 22 plus the
    // 27dp knob is 49, leaving 2dp of the 51dp track. Vertically, y=2 plus 27 leaves 2dp of the
    // 31dp height below.
    val knobOffset: Dp by animateDpAsState(
        targetValue = if (enabled) 22.dp else 2.dp,
        animationSpec = tween(200),
        label = "lightSwitchKnob",
    )
    // requiredSize keeps 51x31dp even if the parent offers less, and the 15.5dp corner radius is
    // half the height, giving a pill-shaped track.
    Box(
        modifier = modifier
            .requiredSize(51.dp, 31.dp)
            .clip(RoundedCornerShape(31.dp / 2))
            .background(trackColor)
            .clickable { onChange(!enabled) },
    ) {
        Box(
            modifier = Modifier
                .offset(x = knobOffset, y = 2.dp)
                .size(27.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}

@Composable
private fun SwipeHint() {
    Row(
        modifier = Modifier.height(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Canvas(Modifier.size(8.dp, 5.dp)) {
            val chevron = Color(0xFF6E6E73)
            val stroke = 1.2f.dp.toPx()
            // Two strokes meet at the bottom centre to form a downward chevron. On the 8x5dp
            // canvas the ends sit at about x=0.72dp and x=7.28dp, 0.75dp from the top, and the tip
            // is at x=4dp, 4.25dp down.
            drawLine(chevron, Offset(size.width * 0.09f, size.height * 0.15f),
                Offset(size.width * 0.5f, size.height * 0.85f), strokeWidth = stroke)
            drawLine(chevron, Offset(size.width * 0.5f, size.height * 0.85f),
                Offset(size.width * 0.91f, size.height * 0.15f), strokeWidth = stroke)
        }
        Text(
            text = stringResource(R.string.light_enhancement_swipe_hint),
            color = Color(0xFF3C3C43).copy(alpha = 0.52f),
            fontSize = 9.5.sp,
            lineHeight = 11.sp,
        )
    }
}

@Composable
private fun LevelPreview(preview: ByteArray?, loading: Boolean, width: Float, height: Float) {
    // A decoded bitmap wins over the loading effect, and with neither only the dark background is
    // left. Crop fills the whole preview, so a frame of another aspect ratio loses its edges.
    val bitmap = preview.rememberDecoded()
    Box(
        Modifier
            .width(width.dp)
            .height(height.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(CardBackground),
    ) {
        when {
            bitmap != null -> Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            loading -> SpectrumLoading(Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun LevelCard(
    label: String,
    preview: ByteArray?,
    loading: Boolean,
    width: Float,
    height: Float,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val cardShape = RoundedCornerShape(10.dp)
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The whole card area takes clicks. The border box is drawn last, so it sits over the
        // image and the outline is never hidden by it.
        Box(
            modifier = Modifier
                .size(width.dp, height.dp)
                .clip(cardShape)
                .background(CardBackground)
                .clickable(onClick = onClick),
        ) {
            // Cards use Fit rather than Crop, so the whole frame shows, with CardBackground
            // visible around it when the aspect ratios differ.
            val bitmap = preview.rememberDecoded()
            when {
                bitmap != null -> Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                loading -> SpectrumLoading(Modifier.fillMaxSize())
            }
            // Selected emphasis is a thicker black border.
            Box(
                Modifier.fillMaxSize().border(
                    width = if (selected) 3.dp else 1.dp,
                    color = if (selected) Color.Black else Color.White.copy(alpha = 0.22f),
                    shape = cardShape,
                ),
            )
        }
        Text(
            text = label,
            color = if (selected) Color.Black.copy(alpha = 0.92f) else Color.Black.copy(alpha = 0.56f),
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

@Composable
private fun EffectHint(onClick: () -> Unit) {
    // The 44dp row height makes the whole hint, icon and text, one tap target far larger than the
    // 13dp icon.
    Row(
        modifier = Modifier.height(44.dp).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Canvas(Modifier.size(13.dp)) {
            val stroke = 1.3f.dp.toPx()
            // The radius subtracts half the stroke so the ring's outer edge stays inside the 13dp
            // canvas. A small filled dot follows, placed below the centre at 74% of the height.
            drawCircle(HintRed, radius = size.minDimension / 2f - stroke / 2f, style = Stroke(stroke))
            drawCircle(HintRed, radius = 0.8f.dp.toPx(),
                center = center.copy(y = size.height * 0.74f))
        }
        Text(stringResource(R.string.light_enhancement_effect_hint), color = HintRed, fontSize = 11.sp)
    }
}

/** Animated rainbow gradient drawn in place of a missing preview. */
@Composable
private fun SpectrumLoading(modifier: Modifier = Modifier) {
    // Each call holds its own infinite transition, so separate loading tiles do not share one
    // clock. shift runs from 0 to 1 over 1600ms and back again with linear easing.
    val transition = rememberInfiniteTransition(label = "spectrum")
    val shift by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "spectrumShift",
    )
    // The gradient line spans 200px right and 200px down and slides 200px to the right as shift
    // reaches 1. Outside that span the end colours are clamped, and since the first and last stops
    // are the same colour both ends match.
    Box(
        modifier.background(
            Brush.linearGradient(
                colors = SpectrumColors,
                start = Offset(200f * shift, 0f),
                end = Offset(200f * shift + 200f, 200f),
            ),
        ),
    )
}

/** Chooses which cached frame the big preview shows for the current (enabled, selected) state. */
private fun previewFor(
    selected: LightEnhancementLevel,
    enabled: Boolean,
    previews: Map<LightEnhancementLevel, ByteArray>,
    original: ByteArray?,
): ByteArray? = if (enabled) previews[selected] else original

/** Decodes a byte frame to a Compose image off the main thread, or null while it is absent. */
@Composable
private fun ByteArray?.rememberDecoded(): ImageBitmap? {
    // The image state is remembered without a key, so when the bytes change the previous bitmap
    // keeps showing until the new decode finishes. Null bytes, or bytes that fail to decode, set
    // it to null.
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    // The effect is keyed on the array itself, and ByteArray equality is by reference, so a new
    // array with identical contents is decoded again. A key change cancels any decode still
    // running.
    LaunchedEffect(this) {
        image = this@rememberDecoded?.let { withContext(Dispatchers.Default) { decode(it)?.asImageBitmap() } }
    }
    return image
}

/** Decodes one preview frame; a decode failure yields null. */
internal fun decode(bytes: ByteArray): Bitmap? =
    runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()

/**
 * The when is an expression over the enum, so adding a level without a label here fails to
 * compile.
 */
private val LightEnhancementLevel.labelResId: Int
    get() = when (this) {
        LightEnhancementLevel.SOFT -> R.string.light_enhancement_level_soft
        LightEnhancementLevel.NATURAL -> R.string.light_enhancement_level_natural
        LightEnhancementLevel.VIVID -> R.string.light_enhancement_level_vivid
        LightEnhancementLevel.STRONG -> R.string.light_enhancement_level_strong
    }
