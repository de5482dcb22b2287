/*
 * Supplies the extractor list for the extraction player: a Media3 TsExtractor, built fresh on each
 * call and wrapped with the given seek margin, followed by whatever the bundled
 * DefaultExtractorsFactory returns for the same URI and headers. Both createExtractors overloads
 * go through the two-argument form, so every caller gets the same ordering.
 */
package com.example.remote_camera.videoextraction

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsExtractor

/**
 * Extractors for the extraction player.
 *
 * This preserves Media3's default extractor list, while putting ahead of it
 * a Media3 [TsExtractor] that keeps the known TS seek margin.
 */
@OptIn(UnstableApi::class)
class ExtractionTransportStreamExtractorsFactory(
    private val seekMargin: TransportStreamSeekMargin,
    private val bundled: DefaultExtractorsFactory = DefaultExtractorsFactory(),
) : ExtractorsFactory {

    override fun createExtractors(): Array<Extractor> {
        // With no URI or headers, this passes Uri.EMPTY and an empty map, so the result matches
        // the two-argument path.
        return createExtractors(Uri.EMPTY, emptyMap())
    }

    override fun createExtractors(
        uri: Uri,
        responseHeaders: Map<String, List<String>>
    ): Array<Extractor> {
        val transportStream = createTransportStreamExtractor()
        val delegated = bundled.createExtractors(uri, responseHeaders)
        // Media3 sniffs extractors in array order, so the transport-stream extractor gets the
        // first chance at the input.
        return arrayOf(transportStream, *delegated)
    }

    fun createTransportStreamExtractor(): Extractor {
        val tsExtractor = TsExtractor(
            TsExtractor.MODE_SINGLE_PMT,
            0,
            DefaultSubtitleParserFactory(),
            TimestampAdjuster(0),
            VideoOnlyTsPayloadReaderFactory(
                DefaultTsPayloadReaderFactory(
                    DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES,
                )
            ),
            TIMESTAMP_SEARCH_BYTES,
        )

        return TransportStreamSeekMarginExtractor(tsExtractor, seekMargin)
    }

    companion object {
        /**
         * 47 * 8 * 1000 = 376,000 bytes, passed to TsExtractor as its timestamp search size.
         */
        const val TIMESTAMP_SEARCH_BYTES = 47 * 8 * 1000
    }
}
