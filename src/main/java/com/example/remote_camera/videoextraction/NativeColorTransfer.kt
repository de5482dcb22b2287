package com.example.remote_camera.videoextraction

/** Color transfer identifiers used with native frames. */
internal object NativeColorTransfer {
    /**
     * Identifier values must stay distinct from one another.
     */
    const val BT1886 = 1
    const val PQ = 12
    const val HLG = 13
}
