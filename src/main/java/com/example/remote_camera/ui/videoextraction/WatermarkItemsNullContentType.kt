package com.example.remote_camera.ui.videoextraction

object WatermarkItemsNullContentType : (Any) -> Any? {
    /**
     * Every item gets a null content type, whatever its value.
     */
    override fun invoke(item: Any): Any? = null
}
