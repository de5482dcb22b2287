package com.example.remote_camera.util

import java.io.File

/** Writes [out] with the system's ffmpeg from its lavfi test sources; [args] are the input and output options. */
internal fun lavfi(out: File, vararg args: String): File {
    val process = ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", *args, out.path).redirectErrorStream(true).start()
    check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
    return out
}
