/*
 * Picks the Chinese tutorial for any language tag starting with zh in any case, such as zh-Hant,
 * and the English one otherwise.
 */
package com.example.remote_camera.videoextraction

import java.util.Locale

internal object HelpTutorialVideo {
    const val CHINESE_URL = "https://media.example/tutorials/frame-tutorial-zh.mov"
    const val ENGLISH_URL = "https://media.example/tutorials/frame-tutorial-en.mov"

    fun urlFor(languageTag: String): String =
        if (languageTag.lowercase(Locale.ROOT).startsWith("zh")) {
            CHINESE_URL
        } else {
            ENGLISH_URL
        }
}
