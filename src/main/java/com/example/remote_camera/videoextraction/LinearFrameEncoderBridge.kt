/*
 * Hands a captured linear frame to the native encoder, which writes the encoded image to a file
 * descriptor, and turns the native result array into an EncodedImage. The native library is loaded
 * when the object is first used, before any external call runs. measureUltraHdrPeak reads an image
 * from a descriptor through the same library.
 */
package com.example.remote_camera.videoextraction

import java.nio.ByteBuffer

/** JNI bridge to the native linear-frame encoder. */
object LinearFrameEncoderBridge {
    /**
     * Fields read back from the five-element array that encodeLinearFrame returns.
     */
    data class EncodedImage(
        val width: Int,
        val height: Int,
        val bitDepth: Int,
        val bytesWritten: Long,
        val isHdr: Boolean,
    )

    /**
     * Frame geometry and format flags come from frame, and the other arguments are passed through
     * unchanged. watermarkPixels and watermarkLayout may be null.
     */
    fun encode(
        frame: FullResolutionFrameTapController.CapturedLinearFrame,
        hdrEnabled: Boolean,
        outputFd: Int,
        jpegQuality: Int = 0,
        enhancementFraction: Float = 0f,
        displayHeadroom: Float = 0f,
        previewMaxShortSide: Int = 0,
        rotationDegrees: Int = 0,
        watermarkPixels: ByteBuffer? = null,
        watermarkLayout: IntArray? = null,
        watermarkWhiteLevel: Float = 1f,
    ): EncodedImage {
        /**
         * Both rgbaF16 and bt2020 take frame.hdrLinearBt2020, so the native side always receives
         * them equal.
         */
        val result = encodeLinearFrame(
            pixels = frame.pixels,
            width = frame.width,
            height = frame.height,
            rowStrideBytes = frame.rowStrideBytes,
            rgbaF16 = frame.hdrLinearBt2020,
            bt2020 = frame.hdrLinearBt2020,
            verticalFlip = frame.verticalFlip,
            linearReferenceNits = frame.linearReferenceNits,
            sdrElectrical = frame.sdrElectrical,
            hdrEnabled = hdrEnabled,
            enhancementFraction = enhancementFraction,
            displayHeadroom = displayHeadroom,
            previewMaxShortSide = previewMaxShortSide,
            jpegQuality = jpegQuality,
            rotationDegrees = rotationDegrees,
            watermarkPixels = watermarkPixels,
            watermarkLayout = watermarkLayout,
            watermarkWhiteLevel = watermarkWhiteLevel,
            outputFd = outputFd,
        )
        /**
         * Any size other than five throws IllegalStateException. The order is width, height, bit
         * depth, bytes written and HDR flag, and the flag counts as true only when it is exactly
         * 1.
         */
        check(result.size == 5) { "native encoder returned an invalid result" }
        return EncodedImage(
            width = result[0].toInt(),
            height = result[1].toInt(),
            bitDepth = result[2].toInt(),
            bytesWritten = result[3],
            isHdr = result[4] == 1L,
        )
    }

    private external fun encodeLinearFrame(
        pixels: ByteBuffer,
        width: Int,
        height: Int,
        rowStrideBytes: Int,
        rgbaF16: Boolean,
        bt2020: Boolean,
        verticalFlip: Boolean,
        linearReferenceNits: Float,
        sdrElectrical: Boolean,
        hdrEnabled: Boolean,
        enhancementFraction: Float,
        displayHeadroom: Float,
        previewMaxShortSide: Int,
        jpegQuality: Int,
        rotationDegrees: Int,
        watermarkPixels: ByteBuffer?,
        watermarkLayout: IntArray?,
        watermarkWhiteLevel: Float,
        outputFd: Int,
    ): LongArray

    /** Measures the Ultra HDR peak of the image read from [inputFd] in native code. */
    external fun measureUltraHdrPeak(inputFd: Int): Double

    /** JPEG quality used for motion photo stills. */
    const val MOTION_PHOTO_JPEG_QUALITY = 100

    /**
     * Runs once, on first access to the object. If the library cannot load, the error appears
     * there rather than at a later external call.
     */
    init {
        System.loadLibrary("videoextraction")
    }
}
