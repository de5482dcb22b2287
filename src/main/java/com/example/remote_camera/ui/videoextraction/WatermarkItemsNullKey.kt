package com.example.remote_camera.ui.videoextraction

object WatermarkItemsNullKey : (Any) -> Any? {
    /**
     * Every item gets a null key, whatever its value.
     */
    override fun invoke(p1: Any): Any? = null
}
