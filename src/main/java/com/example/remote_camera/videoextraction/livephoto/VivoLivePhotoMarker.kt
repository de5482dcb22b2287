/*
 * Builds a fixed MP4 "uuid" box that tags a clip with a JSON record and a tag block. box() builds
 * the innermost block first, so its size is known when writing the enclosing length fields, and
 * writes the box header with the total size last. The object keeps no state, so every call returns
 * the same bytes.
 */
package com.example.remote_camera.videoextraction.livephoto

import java.io.ByteArrayOutputStream

/**
 * vivoMediaExtInfo MP4 uuid box that marks a clip as a vivo Live Photo.
 */
internal object VivoLivePhotoMarker {

    const val UUID_NAME = "vivoMediaExtInfo"
    const val VENDOR_TAG = "vivo"
    const val RECORD_TAG = "cameralbum!"
    const val LIVE_PHOTO_TAG = "motionphoto00010000000000000"
    private const val JSON = "{\"com.android.camera.livephoto\":\"$LIVE_PHOTO_TAG\"}"
    val MAGIC = byteArrayOf(0x1B, 0x2A, 0x39, 0x48, 0x57, 0x66, 0x75, 0x84.toByte(), 0x93.toByte(), 0xA2.toByte(), 0xB3.toByte())

    /** The complete uuid box (size-prefixed). */
    fun box(): ByteArray {
        val livePhotoBlock = ByteArrayOutputStream().apply {
            write(LIVE_PHOTO_TAG.toByteArray(Charsets.US_ASCII))
            // writeInt is big-endian, so -1 is written as FF FF FF FF.
            writeInt(-1)
            write(MAGIC)
        }.toByteArray()
        val cameraAlbumBlock = ByteArrayOutputStream().apply {
            write(VENDOR_TAG.toByteArray(Charsets.US_ASCII))
            val json = JSON.toByteArray(Charsets.US_ASCII)
            write(json)
            // The JSON length is written after the JSON bytes, not before them.
            writeInt(json.size)
            write(RECORD_TAG.toByteArray(Charsets.US_ASCII))
            writeInt(livePhotoBlock.size + 4)
            write(livePhotoBlock)
        }.toByteArray()
        val uuidTagSizePrefix = ByteArrayOutputStream().apply {
            // The 16-character name fills the box's 16-byte extended type, so the header is 24
            // bytes and the size is 24 plus the body.
            writeInt(8 + UUID_NAME.length + cameraAlbumBlock.size)
            // Box size counts the 4-byte size, the "uuid" type, the name and the body.
            write("uuid".toByteArray(Charsets.US_ASCII))
            write(UUID_NAME.toByteArray(Charsets.US_ASCII))
        }.toByteArray()
        return ByteArrayOutputStream().apply {
            write(uuidTagSizePrefix)
            write(cameraAlbumBlock)
        }.toByteArray()
    }

    /**
     * Writes the four bytes of value from the most significant byte down.
     */
    private fun ByteArrayOutputStream.writeInt(value: Int) {
        write((value ushr 24) and 0xFF)
        write((value ushr 16) and 0xFF)
        write((value ushr 8) and 0xFF)
        write(value and 0xFF)
    }
}
