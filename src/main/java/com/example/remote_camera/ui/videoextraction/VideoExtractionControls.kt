/*
 * Draws a capsule-shaped Compose toggle whose track colour and knob position animate together when
 * checked changes. It keeps no state of its own: it shows whatever checked the caller passes and
 * reports taps through onCheckedChange, so the caller must store the new value for the switch to
 * move.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** iOS 风格开关颜色与动画参数。 */
val SwitchOnGreen = Color(0xFF34C759)
val SwitchOffGrey = Color(0xFFE9E9EA)
private const val KNOB_INSET_DP = 2
/**
 * Both animations use this one duration, so the colour fade and the knob slide stay in step.
 */
private const val SWITCH_ANIMATION_MS = 200

/**
 * iOS 风格（胶囊形轨道 + 滑动圆点）开关。
 */
@Composable
fun IosStyleSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    width: Int = 51,
    height: Int = 31,
    knobSize: Int = 27,
) {
    val trackColor by animateColorAsState(
        targetValue = if (checked) SwitchOnGreen else SwitchOffGrey,
        animationSpec = tween(SWITCH_ANIMATION_MS),
        label = "switchTrack",
    )
    // With the defaults, the on offset is 51 - 27 - 2 = 22dp and the off offset is 2dp, so the
    // knob keeps a 2dp gap from whichever end it rests at.
    val knobOffset by animateDpAsState(
        targetValue = if (checked) {
            (width - knobSize - KNOB_INSET_DP).dp
        } else {
            KNOB_INSET_DP.dp
        },
        animationSpec = tween(SWITCH_ANIMATION_MS),
        label = "switchKnob",
    )

    // A corner radius of half the height (15.5dp by default) gives fully round ends. The
    // toggleable modifier makes the whole track the touch target and passes the flipped value to
    // onCheckedChange. When enabled is false, taps are ignored and the switch is drawn at half
    // opacity.
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.5f)
            .size(width.dp, height.dp)
            .clip(RoundedCornerShape((height / 2f).dp))
            .background(trackColor)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                // 圆点按动画值在轨道内水平滑动
                .offset(x = knobOffset, y = 2.dp)
                .size(knobSize.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}
