package com.example.remote_camera.videoextraction

import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SniffFailure

/** Dekorator, der Seeks des Delegates um den Sicherheitsabstand aus [margin] vorverlegt. */
@UnstableApi
class TransportStreamSeekMarginExtractor(
    private val delegate: Extractor,
    private val margin: TransportStreamSeekMargin,
) : Extractor {
    // Gesetzt, wenn der vorverlegte Seek-Zeitpunkt vor den Stream-Anfang fällt;
    // der nächste read springt dann auf Byte 0.
    private var pendingRewindToStart = false

    override fun sniff(input: ExtractorInput): Boolean = delegate.sniff(input)

    override fun getSniffFailureDetails(): MutableList<SniffFailure> = delegate.sniffFailureDetails

    override fun init(output: ExtractorOutput) {
        delegate.init(output)
    }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        // Einmalig nach einem Seek vor den Anfang: auf Byte 0 zurückspringen, falls
        // die Eingabe nicht schon dort steht.
        if (pendingRewindToStart) {
            // The flag is cleared first, so the rewind is requested at most once per seek.
            pendingRewindToStart = false
            // If the input is already at byte 0, no seek is requested and the delegate reads right
            // away.
            if (input.position != 0L) {
                seekPosition.position = 0L
                return Extractor.RESULT_SEEK
            }
        }
        return delegate.read(input, seekPosition)
    }

    override fun seek(position: Long, timeUs: Long) {
        // Example: timeUs 400_000 with the full margin gives -600_000, so the delegate gets 1 and
        // the next read rewinds to byte 0.
        val delegateTimeUs = timeUs - margin.currentMarginUs()
        val rewindsToContainerStart = delegateTimeUs < MIN_DELEGATE_SEEK_TIME_US
        // Every seek overwrites the flag, so a later seek that stays in range cancels a pending
        // rewind.
        pendingRewindToStart = rewindsToContainerStart
        delegate.seek(
            position,
            // Der Delegate erhält mindestens MIN_DELEGATE_SEEK_TIME_US.
            if (rewindsToContainerStart) MIN_DELEGATE_SEEK_TIME_US else delegateTimeUs,
        )
    }

    override fun release() {
        // Clearing the flag keeps a stale rewind from surviving release.
        pendingRewindToStart = false
        delegate.release()
    }

    override fun getUnderlyingImplementation(): Extractor = delegate.underlyingImplementation

    companion object {
        const val MIN_DELEGATE_SEEK_TIME_US = 1L
    }
}
