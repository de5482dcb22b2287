/*
 * Deletes a video that was already published after a failure; any error from that cleanup is added
 * to the failure as suppressed instead of being thrown.
 */
package com.example.remote_camera.videoextraction

import android.net.Uri
import java.util.concurrent.atomic.AtomicReference

internal suspend fun Media3VideoPlayerController.deletePublishedVideo(
    published: AtomicReference<Uri?>,
    failure: Throwable,
) {
    val uri = published.get() ?: return
    runCatching {
        check(appContext.contentResolver.delete(uri, null, null) == 1)
    }.onFailure { cleanupFailure -> failure.addSuppressed(cleanupFailure) }
}
