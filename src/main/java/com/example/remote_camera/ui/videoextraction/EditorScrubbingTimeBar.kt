package com.example.remote_camera.ui.videoextraction

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.TimeBar
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The time bar of the timeline's hidden [androidx.media3.ui.PlayerControlView] (its exo_progress).
 * It has no touch handling of its own: the timeline drives it through the editor scrub calls, which
 * reach the control view's scrub listener as if the user dragged this bar.
 */
@OptIn(UnstableApi::class)
class EditorScrubbingTimeBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs), TimeBar {
    private val listeners = CopyOnWriteArraySet<TimeBar.OnScrubListener>()
    private var scrubbing = false
    private var position = 0L

    fun beginEditorScrub(positionMs: Long) {
        scrubbing = true
        position = positionMs
        listeners.forEach { it.onScrubStart(this, positionMs) }
    }

    /** Ignored unless a scrub was begun. */
    fun updateEditorScrub(positionMs: Long) {
        if (!scrubbing) return
        position = positionMs
        listeners.forEach { it.onScrubMove(this, positionMs) }
    }

    fun endEditorScrub(positionMs: Long) {
        if (!scrubbing) return
        scrubbing = false
        position = positionMs
        listeners.forEach { it.onScrubStop(this, positionMs, false) }
    }

    /** Stops a running scrub as canceled, so the control view does not seek; otherwise does nothing. */
    fun cancelEditorScrub() {
        if (!scrubbing) return
        scrubbing = false
        listeners.forEach { it.onScrubStop(this, position, true) }
    }

    override fun addListener(listener: TimeBar.OnScrubListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: TimeBar.OnScrubListener) {
        listeners.remove(listener)
    }

    override fun setKeyTimeIncrement(time: Long) = Unit

    override fun setKeyCountIncrement(count: Int) = Unit

    override fun setPosition(position: Long) {
        // While scrubbing the bar keeps the scrub position, as media3's DefaultTimeBar does.
        if (!scrubbing) this.position = position
    }

    override fun setBufferedPosition(bufferedPosition: Long) = Unit

    override fun setDuration(duration: Long) = Unit

    // Nothing is drawn, so the control view's own once-a-second progress updates are enough.
    override fun getPreferredUpdateDelay(): Long = Long.MAX_VALUE

    override fun setAdGroupTimesMs(adGroupTimesMs: LongArray?, playedAdGroups: BooleanArray?, adGroupCount: Int) = Unit
}
