/*
 * Tests for the custom watermark library: importing images through importWatermark, and renaming,
 * deleting and selecting through WatermarkPickerSheet. The import tests feed importWatermark file
 * URIs built from a bundled PNG asset. A small helper holds the importing flag, the error text and
 * a change counter, all of which importWatermark writes. After every step the JSON index on disk
 * is read again, so the checks see what was stored and not a cached copy. The sheet test composes
 * the picker over catalogue and selection state that its callbacks reload from WatermarkManager.
 * This lets the rows on screen, the index file, the image files and the stored selection be
 * compared after swipes, renames and confirmed deletes.
 */
package com.example.remote_camera.ui.videoextraction

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.util.StorageManager
import com.example.remote_camera.videoextraction.watermark.Watermark
import com.example.remote_camera.videoextraction.watermark.WatermarkIndexStore
import com.example.remote_camera.videoextraction.watermark.WatermarkManager
import com.example.remote_camera.videoextraction.watermark.WatermarkStorageKeys
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.io.IOException

/** The watermark library: import (PNG only, within the catalogue limits), rename and delete through the sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class WatermarkLibraryTest {
    /**
     * Compose effects run on a standard test dispatcher, so work the sheet launches moves forward
     * only as the rule advances it; this is why the delete checks wait with waitUntil.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createComposeRule(StandardTestDispatcher())

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Reads the index file again on every access, so each assertion sees what is on disk at that
     * moment.
     */
    private val index get() = WatermarkIndexStore(File(context.filesDir, "CustomWatermarks/watermarks.json")).read()
    /**
     * Decodes the bundled logo again on every access, so each use gets a fresh bitmap.
     */
    private val logo: Bitmap get() = context.assets.open("watermark/camfusion_short_watermark_black.png").use { BitmapFactory.decodeStream(it) }

    /**
     * Writes the bitmap into the cache directory at quality 90 and returns a file URI; the name
     * and the format are chosen separately, so a JPEG can carry a .png name.
     */
    private fun file(name: String, bitmap: Bitmap, format: Bitmap.CompressFormat) =
        Uri.fromFile(File(context.cacheDir, name).apply { outputStream().use { bitmap.compress(format, 90, it) } })

    /**
     * Holds the states importWatermark writes; changes counts how often its change callback ran.
     */
    private class Import(val context: Context) {
        val importing = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        var changes = 0
        // importing is set to true before every call, so a later false shows that importWatermark
        // cleared it, on success and on failure alike; runBlocking waits for the import to finish.
        fun run(uri: Uri) = runBlocking { importing.value = true; importWatermark(context, uri, importing, { changes++ }, error) }
    }

    @Test
    fun importTakesAPngIntoTheIndexAndSelectsItButRefusesAJpeg() {
        val import = Import(context)
        import.run(file("logo.png", logo, Bitmap.CompressFormat.PNG))
        assertNull(import.error.value)
        assertFalse(import.importing.value)
        assertEquals(1, import.changes)
        // single() fails unless exactly one entry was written.
        val added = index.single()
        assertEquals(Watermark.Type.CUSTOM, added.type)
        assertEquals("Custom Watermark", added.name)
        assertTrue(File(context.filesDir, "CustomWatermarks/${added.fileName}").isFile)
        // The import also makes the new watermark the selected one.
        assertEquals(added, WatermarkManager.selected(context))
        // The catalogue lists the built-in images together with the one import, giving four
        // entries.
        assertEquals(4, WatermarkManager.catalog(context).size)

        // A JPEG is told apart by its header, whatever the file is called.
        import.run(file("logo_really.png", logo, Bitmap.CompressFormat.JPEG))
        // The failed import sets the error and clears importing, but never calls the change
        // callback, so changes stays at 1 and the index still holds only the first entry.
        assertEquals("Please choose a PNG image", import.error.value)
        assertFalse(import.importing.value)
        assertEquals(1, import.changes)
        assertEquals(listOf(added), index)
    }

    @Test
    fun importRefusesAnOverLargeImageAndATwentyFirstWatermark() {
        val import = Import(context)
        // 2000 x 2000 stores as more than 10 MB of PNG.
        import.run(file("huge.png", Bitmap.createBitmap(2_000, 2_000, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG))
        // The size rule rejects the image before anything reaches the index.
        assertEquals("The image is too large (max 10 MB)", import.error.value)
        assertTrue(index.isEmpty())

        // Fills the library to its limit through addCustom, which bypasses importWatermark, so the
        // helper's change counter stays at 0. The old error is then cleared, so the next message
        // can only come from this import.
        repeat(20) { WatermarkManager.addCustom(context, logo, "Logo $it").getOrThrow() }
        import.error.value = null
        import.run(file("logo.png", logo, Bitmap.CompressFormat.PNG))
        assertEquals("You can add up to 20 custom watermarks", import.error.value)
        assertEquals(20, index.size)
        // Neither failed import reported a change.
        assertEquals(0, import.changes)
        // Anything but a catalogue rejection is a failed save.
        assertEquals("Failed to save watermark", watermarkImportError(context, IOException("disk full")))
    }

    @Test
    fun renameAndDeleteInTheSheetRewriteTheIndexAndKeepTheSelection() {
        // Two customs are added directly, in order, and the first is selected, so the sheet opens
        // on a known selection.
        val first = WatermarkManager.addCustom(context, logo, "First").getOrThrow()
        val second = WatermarkManager.addCustom(context, logo, "Second").getOrThrow()
        WatermarkManager.select(first.id)
        var catalog by mutableStateOf(WatermarkManager.catalog(context))
        var selectedId by mutableStateOf(WatermarkManager.selected(context)?.id)
        // Re-reads the catalogue and the selection from WatermarkManager; the sheet gets it as
        // both onSelect and onCatalogChanged, so it recomposes from stored state after each edit.
        val reload = { catalog = WatermarkManager.catalog(context); selectedId = WatermarkManager.selected(context)?.id }
        rule.setContent {
            WatermarkPickerSheet(
                watermarks = catalog, selectedId = selectedId, nameOf = { it.name.ifBlank { it.id } },
                onSelect = { WatermarkManager.select(it.id); reload() }, onCatalogChanged = reload, onDone = {},
            )
        }
        // Rows are found by a tag built from the watermark id; a left swipe opens a row's rename
        // and delete actions.
        fun row(watermark: Watermark) = rule.onNodeWithTag("watermark_row_${watermark.id}")
        fun openActions(watermark: Watermark) = row(watermark).performTouchInput { swipeLeft() }

        openActions(second)
        rule.onNodeWithTag("watermark_rename_${second.id}").performClick()
        // The padded name is committed with the IME action and stored trimmed as "Logo", and the
        // index keeps its order.
        rule.onNodeWithTag("watermark_rename_field").performTextReplacement("  Logo ")
        rule.onNodeWithTag("watermark_rename_field").performImeAction()
        rule.waitForIdle()
        assertEquals(listOf("First", "Logo"), index.map { it.name })
        rule.onNodeWithText("Logo").assertExists()
        // Renaming the second watermark leaves the first one selected.
        row(first).assertIsSelected()

        // A tap on a row while its actions are open only closes them.
        openActions(second)
        // The tap only closes the open actions, so the selection stays on the first watermark.
        row(second).performClick()
        assertEquals(first.id, selectedId)

        openActions(second)
        rule.onNodeWithTag("watermark_delete_${second.id}").performClick()
        // The confirmation names the watermark in quotes, using its new name.
        rule.onNodeWithText("Delete the watermark \"Logo\"?").assertExists()
        rule.onNodeWithTag("watermark-delete-confirm").performClick()
        // The delete finishes on the test dispatcher, so the test waits for the reloaded catalogue
        // to drop the row.
        rule.waitUntil(5_000) { catalog.none { it.id == second.id } }
        assertEquals(listOf(first.id), index.map { it.id })
        // Deleting removes the image file as well as the index entry, and the selection, still on
        // the first watermark, is kept under SELECTED_ID.
        assertFalse(File(context.filesDir, "CustomWatermarks/${second.fileName}").exists())
        row(first).assertIsSelected()
        assertEquals(first.id, StorageManager.getString(WatermarkStorageKeys.SELECTED_ID))

        // Deleting the selected one falls back to the first built-in image.
        openActions(first)
        rule.onNodeWithTag("watermark_delete_${first.id}").performClick()
        rule.onNodeWithTag("watermark-delete-confirm").performClick()
        rule.waitUntil(5_000) { catalog.none { it.id == first.id } }
        assertTrue(index.isEmpty())
        // With no customs left, the selection falls back to the white built-in.
        assertEquals(Watermark.WHITE_ID, selectedId)
        row(first).assertDoesNotExist()
        // The black row starts unselected, and tapping it moves the selection there through
        // onSelect.
        rule.onNodeWithTag("watermark_row_${Watermark.BLACK_ID}").assertIsNotSelected().performClick()
        assertEquals(Watermark.BLACK_ID, selectedId)
    }
}
