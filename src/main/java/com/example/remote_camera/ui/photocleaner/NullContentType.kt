/*
 * A content-type function that returns null for every item, whatever its value.
 */
package com.example.remote_camera.ui.photocleaner

object NullContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
