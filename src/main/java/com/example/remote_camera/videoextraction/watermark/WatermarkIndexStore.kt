/*
 * Persists the custom watermark list as Gson JSON. read gives an empty list for a missing file and
 * rejects entries that are not custom or lack an id or file name; write commits by renaming a
 * synced staging sibling over the file.
 */
package com.example.remote_camera.videoextraction.watermark

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import kotlin.io.use

class WatermarkIndexStore(private val file: File) {
    @Throws(IOException::class)
    fun read(): List<Watermark> {
        if (!file.exists()) return emptyList()
        val type = object : TypeToken<List<Watermark>>() {}.type
        // Gson yields null for empty text, and that null is reported here as an IOException.
        val entries = Gson().fromJson<List<Watermark>>(file.readText(), type)
            ?: throw IOException("Invalid watermark index")
        // A bad entry throws IllegalArgumentException from require, not IOException.
        require(entries.all {
            it.type == Watermark.Type.CUSTOM &&
                it.fileName?.isNotEmpty() == true &&
                it.id.isNotEmpty()
        }) { "Invalid custom watermark entry" }
        return entries
    }

    @Throws(IOException::class)
    fun write(entries: List<Watermark>) {
        val directory = checkNotNull(file.parentFile)
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot create watermark directory")
        val staging = File(directory, "${file.name}.new")
        if (staging.exists() && !staging.isFile) throw IOException("Watermark staging path is not a file")
        try {
            staging.outputStream().use { output ->
                output.write(Gson().toJson(entries).toByteArray(Charsets.UTF_8))
                output.fd.sync()
            }
            if (!staging.renameTo(file)) throw IOException("Cannot commit watermark index")
        } finally {
            // Removes a leftover staging file when writing or renaming failed; after a successful
            // rename it no longer exists.
            if (staging.isFile) staging.delete()
        }
    }
}
