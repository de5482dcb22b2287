/*
 * Holds one seek's context and is itself a two-argument function: on call with finalContentUs and
 * consumedFinal it hands these, plus the stored values, to the owner's onSeekConsumed.
 */
package com.example.remote_camera.videoextraction

@Suppress("LongParameterList")
internal class SeekConsumedAction(
    private val seek: FrameStepTargetPolicy.Decision.Seek,
    private val targetUs: Long,
    private val requestPlaying: Boolean,
    private val fence: FrameStepPresentationPolicy.SeekFence,
    private val durationUs: Long,
    private val owner: Media3VideoPlayerController,
) : Function2<Long, FrameStepPresentationPolicy.ConsumedFinal, Unit> by { finalContentUs, consumedFinal ->
    owner.onSeekConsumed(
        seek,
        targetUs,
        requestPlaying,
        fence,
        durationUs,
        finalContentUs,
        consumedFinal,
    )
}
