/*
 * Presents an upstream stream of 192-byte packets, each a 4-byte prefix followed by a 188-byte
 * transport-stream payload, as one contiguous stream of payload bytes. open converts the caller's
 * virtual position and length into physical ones through M2tsPacketLayout and sets up the
 * per-packet state. read then runs a small state machine that alternates between skipping prefixes
 * and copying payload out of a refillable buffer. close logs how reading ended and resets the
 * state. The nested Factory gives every source it creates one shared, bounded diagnostic budget.
 */
package com.example.remote_camera.videoextraction

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.util.concurrent.atomic.AtomicInteger

@UnstableApi
class M2tsDataSource(
    private val upstream: DataSource,
    private val diagnosticLogger: (String) -> Unit = {}
) : DataSource {

    // Refill buffer for raw upstream bytes; the range from physicalBufferPosition to
    // physicalBufferLimit is the part not yet consumed.
    private val physicalBuffer = ByteArray(INPUT_BUFFER_BYTES)

    // Payload bytes left before the next 4-byte prefix; when it reaches zero, read switches to
    // skipping that prefix.
    private var payloadBytesRemainingInPacket = 0
    private var prefixBytesRemaining = 0
    private var physicalBufferPosition = 0
    private var physicalBufferLimit = 0
    // Payload bytes still allowed before end of input, or C.LENGTH_UNSET when unbounded; a value
    // of zero ends reading.
    private var virtualBytesRemaining = C.LENGTH_UNSET.toLong()
    private var physicalBytesRead = 0L
    private var virtualBytesRead = 0L
    private var firstReadLogged = false
    private var reachedUpstreamEof = false
    // Guards against a second open and makes close do nothing when no open happened.
    private var upstreamOpened = false

    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        check(!upstreamOpened) { "DataSource is already open" }
        // Upstream starts at the payload byte itself, so the first prefix is already skipped:
        // virtual 200 is packet 1 at offset 12, which is physical 192 + 4 + 12 = 208.
        val physicalPosition = M2tsPacketLayout.physicalPosition(dataSpec.position)
        val physicalLength = if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
            C.LENGTH_UNSET.toLong()
        } else {
            M2tsPacketLayout.physicalLength(dataSpec.position, dataSpec.length)
        }
        val upstreamSpec = dataSpec
            .buildUpon()
            .setPosition(physicalPosition)
            .setLength(physicalLength)
            .build()

        // Bytes left in the packet where reading starts; for virtual 200 this is 188 - 12 = 176.
        payloadBytesRemainingInPacket =
            M2tsPacketLayout.PAYLOAD_BYTES - (dataSpec.position % M2tsPacketLayout.PAYLOAD_BYTES).toInt()
        prefixBytesRemaining = 0
        physicalBufferPosition = 0
        physicalBufferLimit = 0
        physicalBytesRead = 0L
        virtualBytesRead = 0L
        firstReadLogged = false
        reachedUpstreamEof = false
        // Marked open before upstream.open, so if that open throws, close still reaches
        // upstream.close.
        upstreamOpened = true

        val upstreamLength = upstream.open(upstreamSpec)
        // A requested length wins; otherwise the upstream's physical length is converted back to
        // payload bytes; if neither is known, the stream stays unbounded.
        virtualBytesRemaining = when {
            dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length
            upstreamLength != C.LENGTH_UNSET.toLong() ->
                M2tsPacketLayout.virtualLength(dataSpec.position, upstreamLength)
            else -> C.LENGTH_UNSET.toLong()
        }

        diagnosticLogger(
            "open virtualPosition=${dataSpec.position} " +
                "requestedVirtualLength=${dataSpec.length} physicalPosition=$physicalPosition " +
                "requestedPhysicalLength=$physicalLength resolvedPhysicalLength=$upstreamLength " +
                "resolvedVirtualLength=$virtualBytesRemaining"
        )

        return virtualBytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // Once a known length is used up, input ends without touching upstream.
        if (virtualBytesRemaining == 0L) return C.RESULT_END_OF_INPUT

        var filledBytes = 0
        // Each pass takes one step: skip part of a prefix, start a new prefix, or copy payload.
        // The loop stops when the caller's buffer is full or the virtual length is used up.
        while (filledBytes < length && virtualBytesRemaining != 0L) {
            when {
                // Skip the per-packet prefix so only the 188-byte TS payload is exposed.
                prefixBytesRemaining > 0 -> {
                    val available = physicalAvailable()
                    if (available == C.RESULT_END_OF_INPUT) {
                        reachedUpstreamEof = true
                        return if (filledBytes > 0) filledBytes else C.RESULT_END_OF_INPUT
                    }
                    // Upstream gave no bytes but did not end, so return what has been filled so
                    // far, which may be 0.
                    if (available == 0) break
                    val skippedBytes = minOf(prefixBytesRemaining, available)
                    physicalBufferPosition += skippedBytes
                    prefixBytesRemaining -= skippedBytes
                    if (prefixBytesRemaining == 0) {
                        payloadBytesRemainingInPacket = M2tsPacketLayout.PAYLOAD_BYTES
                    }
                }

                // The packet's payload is exhausted, so the next 4-byte prefix must be skipped
                // before any more copying.
                payloadBytesRemainingInPacket == 0 -> {
                    prefixBytesRemaining = M2tsPacketLayout.PREFIX_BYTES
                }

                else -> {
                    // The copy is capped by the packet's remaining payload, the caller's free
                    // space and the virtual remainder, computed as Long before narrowing to Int.
                    val maxPayloadRead = minOf(
                        payloadBytesRemainingInPacket.toLong(),
                        (length - filledBytes).toLong(),
                        if (virtualBytesRemaining == C.LENGTH_UNSET.toLong()) {
                            Int.MAX_VALUE.toLong()
                        } else {
                            virtualBytesRemaining
                        }
                    ).toInt()
                    val available = physicalAvailable()
                    if (available == C.RESULT_END_OF_INPUT) {
                        reachedUpstreamEof = true
                        return if (filledBytes > 0) filledBytes else C.RESULT_END_OF_INPUT
                    }
                    if (available == 0) break

                    // Also limited by what the buffer holds, so a single copy never runs past a
                    // prefix or past the buffered data.
                    val readable = minOf(maxPayloadRead, available)
                    physicalBuffer.copyInto(
                        destination = buffer,
                        destinationOffset = offset + filledBytes,
                        startIndex = physicalBufferPosition,
                        endIndex = physicalBufferPosition + readable
                    )
                    physicalBufferPosition += readable
                    filledBytes += readable
                    virtualBytesRead += readable
                    // Logs only the first copied chunk after each open and whether it begins with
                    // the transport-stream sync byte, which shows alignment when reading starts at
                    // a packet start.
                    if (!firstReadLogged) {
                        firstReadLogged = true
                        val firstByte = if (readable > 0) {
                            buffer[offset + filledBytes - readable].toInt() and 0xff
                        } else {
                            -1
                        }
                        diagnosticLogger(
                            "first-read requested=$length firstChunk=$readable " +
                                "physicalRead=$physicalBytesRead startsWithTsSync=${firstByte == TS_SYNC_BYTE}"
                        )
                    }
                    payloadBytesRemainingInPacket -= readable
                    // An unbounded stream keeps C.LENGTH_UNSET and ends only when upstream reaches
                    // end of input.
                    if (virtualBytesRemaining != C.LENGTH_UNSET.toLong()) {
                        virtualBytesRemaining -= readable.toLong()
                    }
                }
            }
        }

        return filledBytes
    }

    // Returns the count of bytes still buffered, and refills from upstream only when the buffer is
    // drained. An upstream result of 0 or C.RESULT_END_OF_INPUT is passed straight through and
    // leaves the buffer untouched.
    private fun physicalAvailable(): Int {
        if (physicalBufferPosition < physicalBufferLimit) {
            return physicalBufferLimit - physicalBufferPosition
        }

        val read = upstream.read(physicalBuffer, 0, physicalBuffer.size)
        if (read > 0) {
            physicalBufferPosition = 0
            physicalBufferLimit = read
            physicalBytesRead += read
        }
        return read
    }

    override fun getUri() = upstream.uri

    override fun getResponseHeaders() = upstream.responseHeaders

    override fun close() {
        if (!upstreamOpened) return

        // Upstream end of input takes precedence over a used-up virtual length; any other case
        // means the caller closed before the end.
        val ending = when {
            reachedUpstreamEof -> "upstream-eof"
            virtualBytesRemaining == 0L -> "virtual-length"
            else -> "early-close"
        }
        diagnosticLogger(
            "close physicalRead=$physicalBytesRead virtualRead=$virtualBytesRead " +
                "virtualRemaining=$virtualBytesRemaining end=$ending"
        )

        // State is reset before upstream.close, so the source can be opened again even if that
        // close throws.
        upstreamOpened = false
        virtualBytesRemaining = C.LENGTH_UNSET.toLong()
        payloadBytesRemainingInPacket = 0
        prefixBytesRemaining = 0
        physicalBufferPosition = 0
        physicalBufferLimit = 0
        upstream.close()
    }

    // Each source it creates wraps a new upstream source but shares this factory's logger and
    // event budget.
    class Factory(
        private val upstreamFactory: DataSource.Factory,
        diagnosticsEnabled: Boolean = false,
        diagnosticLogger: ((String) -> Unit)? = null
    ) : DataSource.Factory {

        private val remainingDiagnosticEvents = AtomicInteger(MAX_FACTORY_DIAGNOSTIC_EVENTS)
        /**
         * An explicit logger is used as given and ignores diagnosticsEnabled; otherwise messages
         * go to Logcat only when diagnostics are enabled.
         */
        private val destinationLogger: (String) -> Unit = diagnosticLogger ?: { message ->
            if (diagnosticsEnabled) Log.d(TAG, message)
        }
        /**
         * Allows at most MAX_FACTORY_DIAGNOSTIC_EVENTS messages across all sources from this
         * factory. The atomic counter lets sources on different threads share the budget, and a
         * message uses up budget even when the destination drops it.
         */
        private val boundedDiagnosticLogger: (String) -> Unit = { message ->
            if (remainingDiagnosticEvents.getAndDecrement() > 0) destinationLogger(message)
        }

        override fun createDataSource() =
            M2tsDataSource(
                upstream = upstreamFactory.createDataSource(),
                diagnosticLogger = boundedDiagnosticLogger
            )
    }

    private companion object {
        const val TAG = "M2tsDataSource"
        /**
         * 49152 bytes holds exactly 256 physical packets, but read also copes with prefixes and
         * payloads that are split across refills.
         */
        const val INPUT_BUFFER_BYTES = 49152
        const val MAX_FACTORY_DIAGNOSTIC_EVENTS = 12
        const val TS_SYNC_BYTE = 0x47
    }
}
