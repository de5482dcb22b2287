/*
 * Shows the watermark library as a Compose sheet and drives its import, rename and delete actions.
 * WatermarkPickerSheet owns every piece of UI state (open row, row under rename, rename draft,
 * error text, swipe flag, pending delete, import in progress) as remembered MutableState holders.
 * It passes those holders down to watermarkItemContent and writes them through the small setters
 * at the end of the file. LibraryRow draws one row and reports swipe progress through callbacks,
 * while the sheet holds which row counts as open. An import goes picker, then importWatermark in a
 * coroutine; a delete goes confirmation, then WatermarkManager.delete on the IO dispatcher, then
 * onCatalogChanged or an error dialog.
 */
package com.example.remote_camera.ui.videoextraction

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R
import com.example.remote_camera.videoextraction.watermark.Watermark
import com.example.remote_camera.videoextraction.watermark.WatermarkCatalogPolicy
import com.example.remote_camera.videoextraction.watermark.WatermarkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * The watermark library: the catalogue (built-in rows, then custom rows that swipe open Rename and
 * Delete), PNG import through the platform picker, inline rename and the delete confirmation.
 * Meant as the content of [WatermarkLibraryWindow]; the caller reloads [watermarks] and
 * [selectedId] in [onCatalogChanged] (an import also selects the new watermark).
 */
@Composable
fun WatermarkPickerSheet(
    watermarks: List<Watermark>,
    selectedId: String?,
    nameOf: (Watermark) -> String,
    onSelect: (Watermark) -> Unit,
    onCatalogChanged: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Needed outside composition: the import and delete coroutines use it to reach the manager and
    // load strings.
    val context = LocalContext.current
    // Tied to this composition, so a running import or delete is cancelled if the sheet leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The holders are passed by reference rather than by value, so a write made deep in a row or a
    // coroutine recomposes this sheet.
    val openId = remember { mutableStateOf<String?>(null) }
    val editingId = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // One flag serves both sections, so a swipe in either one stops the whole list from scrolling.
    val dragging = remember { mutableStateOf(false) }
    // A non-null value is what shows the delete confirmation below.
    val deleting = remember { mutableStateOf<Watermark?>(null) }
    // Set before the coroutine starts, so the add button turns into a spinner in the same frame as
    // the pick; importWatermark receives this holder.
    val importing = remember { mutableStateOf(false) }
    // GetContent hands back null when the user leaves the picker without choosing, and then
    // nothing starts.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            importing.value = true
            scope.launch { importWatermark(context, uri, importing, onCatalogChanged, error) }
        }
    }
    // Header, then one scrolling list holding both sections; the dialogs are declared after the
    // column so they draw above it.
    Column(modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Row(Modifier.fillMaxWidth().height(64.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.watermark_library_title),
                color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // Only closes the sheet; it does not save a rename draft that is still open.
            TextButton(onClick = onDone, content = WatermarkPickerSheetSlots.largeDoneTextButton)
        }
        // A row being swiped sideways holds the list still.
        LazyColumn(
            modifier = Modifier.weight(1f).testTag("watermark_library_list"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            userScrollEnabled = !dragging.value,
        ) {
            // Built-in rows come first and share every state holder with the custom rows below.
            item { SectionTitle(stringResource(R.string.watermark_library_builtin)) }
            // The lists are refiltered on each recomposition, so a reloaded catalogue regroups
            // without extra bookkeeping.
            watermarkItemContent(
                watermarks.filter { it.isBuiltIn }, nameOf, selectedId.orEmpty(), context, onCatalogChanged, onSelect,
                openId, editingId, draft, error, dragging, deleting,
            )
            // The custom header carries the add action and the swipe hint, because only custom
            // rows can be swiped.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { SectionTitle(stringResource(R.string.watermark_library_custom)) }
                    // Swapping the button for the spinner keeps a second import from being
                    // launched while one runs.
                    if (importing.value) {
                        CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        // The MIME filter limits the system picker to PNG files.
                        TextButton(onClick = { picker.launch("image/png") }, modifier = Modifier.testTag("watermark_library_add")) {
                            Text(stringResource(R.string.watermark_library_add), color = Color.White)
                        }
                    }
                }
                Text(stringResource(R.string.watermark_library_swipe_hint), color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
            }
            watermarkItemContent(
                watermarks.filterNot { it.isBuiltIn }, nameOf, selectedId.orEmpty(), context, onCatalogChanged, onSelect,
                openId, editingId, draft, error, dragging, deleting,
            )
        }
    }
    // The holder is cleared before the delete runs, so the dialog closes at once and a second
    // confirm cannot launch a second delete.
    deleting.value?.let { watermark ->
        WatermarkDeleteConfirmation(
            name = nameOf(watermark),
            onCancel = { setWatermarkPickerDeleting(deleting, null) },
            onConfirm = {
                setWatermarkPickerDeleting(deleting, null)
                scope.launch {
                    // The file work runs on the IO dispatcher; the Boolean result picks between
                    // reloading the catalogue and showing the failure text.
                    val deleted = withContext(Dispatchers.IO) { WatermarkManager.delete(context, watermark) }
                    if (deleted) onCatalogChanged() else error.value = context.getString(R.string.watermark_delete_failed)
                }
            },
        )
    }
    // Any non-null message becomes a modal dialog, and either dismissing it or confirming it
    // clears the holder.
    error.value?.let { message ->
        AlertDialog(
            onDismissRequest = { error.value = null },
            confirmButton = {
                TextButton(onClick = { error.value = null }, content = WatermarkPickerSheetSlots.confirmTextButton)
            },
            text = { Text(message, color = Color.White) },
            containerColor = Color(0xFF2A2A2C),
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Dimmed white with top padding, to set the section headings apart from the rows.
    Text(text, color = Color.White.copy(alpha = 0.66f), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
}

/**
 * Width of the revealed action area, split evenly between Rename and Delete, and also the distance
 * an open row rests from its closed place.
 */
private val LibraryActionsWidth = 144.dp

/**
 * One library row: thumbnail, name (or the rename field while [editing]) and a check when
 * [selected]. A custom row swipes left to reveal Rename and Delete; [expanded] keeps it open.
 */
@Composable
internal fun LibraryRow(
    entry: Watermark,
    displayName: String,
    selected: Boolean,
    expanded: Boolean,
    editing: Boolean,
    draft: String,
    onDraftChange: (String) -> Unit,
    onSave: () -> Unit,
    onOpenChange: (Boolean) -> Unit,
    onDraggingChange: (Boolean) -> Unit,
    onTap: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Converted to pixels once per composition, because the drag math below works in raw pixel
    // deltas.
    val actionsWidthPx = with(density) { LibraryActionsWidth.toPx() }
    // The thumbnail is loaded at the 48 dp box size in pixels, while the image itself is drawn at
    // 40 dp inside it.
    val thumbnailSidePx = with(density) { 48.dp.roundToPx() }
    // A row under rename cannot be swiped, which keeps the text field from sliding away while it
    // is being typed into.
    val swipeable = WatermarkCatalogPolicy.canDelete(entry) && !editing
    // Local to this row, so the offset follows the finger only in the row actually being dragged.
    val rowDragging = remember { mutableStateOf(false) }
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // Keyed on Unit, so the effect starts once per row and captures the first onDraggingChange;
    // its disposal is handled by LibraryRowDragDisposable, which gets the row flag and the sheet
    // callback.
    DisposableEffect(Unit) { LibraryRowDragDisposable(onDraggingChange, rowDragging) }
    // Keyed on entry, so a different watermark reloads its thumbnail; the value stays null until
    // loading ends, leaving the gray box empty.
    val thumbnail by produceState<WatermarkManager.LibraryThumbnail?>(null, entry) {
        value = withContext(Dispatchers.IO) { loadLibraryThumbnail(context, entry, thumbnailSidePx) }
    }
    // A finger on the row sets the offset directly; otherwise the row rests open or closed. At a
    // density of 2.0 the 144 dp actions are 288 px, so an open row sits at -288 px.
    val offset = when {
        rowDragging.value -> dragOffset
        expanded && swipeable -> -actionsWidthPx
        else -> 0f
    }
    // The clip keeps the sliding foreground inside the rounded corners, and the actions are drawn
    // first so the foreground covers them until it moves.
    Box(Modifier.fillMaxWidth().height(64.dp).clip(RoundedCornerShape(12.dp))) {
        if (swipeable) {
            Row(Modifier.align(Alignment.CenterEnd).width(LibraryActionsWidth).fillMaxHeight()) {
                RowAction(stringResource(R.string.rename), Color(0xFF5A5A5E), onEdit, "watermark_rename_${entry.id}")
                RowAction(stringResource(R.string.delete), Color(0xFFDC3C28), onDelete, "watermark_delete_${entry.id}")
            }
        }
        Row(
            modifier = Modifier
                .offset { IntOffset(offset.roundToInt(), 0) }
                .fillMaxSize()
                .background(Color(0xFF2A2A2C))
                .pointerInput(swipeable, expanded) {
                    if (!swipeable) return@pointerInput
                    // Settles the row once the finger lifts: with 288 px of actions, an offset of
                    // -150 px passes the -144 px midpoint and opens the row, while -100 px closes
                    // it.
                    fun finish() {
                        val open = dragOffset < -actionsWidthPx / 2f
                        setWatermarkPickerDragging(rowDragging, false)
                        onDraggingChange(false)
                        onOpenChange(open)
                    }
                    // A drag starts from the row's resting offset, so dragging an open row
                    // continues from -actionsWidthPx instead of jumping back to 0.
                    detectHorizontalDragGestures(
                        onDragStart = {
                            dragOffset = if (expanded) -actionsWidthPx else 0f
                            setWatermarkPickerDragging(rowDragging, true)
                            onDraggingChange(true)
                        },
                        onDragEnd = { finish() },
                        onDragCancel = { finish() },
                    ) { change, amount ->
                        change.consume()
                        // Clamped so the row never moves right of its closed place and never
                        // further left than the actions are wide.
                        dragOffset = (dragOffset + amount).coerceIn(-actionsWidthPx, 0f)
                    }
                }
                .clickable(onClick = onTap)
                .semantics { this.selected = selected }
                .testTag("watermark_row_${entry.id}")
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(Modifier.size(48.dp).background(Color.Gray, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
                thumbnail?.let { Image(it.bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.size(40.dp)) }
            }
            // While editing, the field replaces the name and the check mark, and Done and the IME
            // action both call the same onSave.
            if (editing) {
                BasicTextField(
                    value = draft,
                    onValueChange = onDraftChange,
                    singleLine = true,
                    textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
                    cursorBrush = SolidColor(Color.White),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onSave() }),
                    modifier = Modifier.weight(1f).testTag("watermark_rename_field"),
                    decorationBox = { field ->
                        if (draft.isEmpty()) {
                            // Placeholder text is drawn only while the draft is empty, and the
                            // field is still placed after it so the cursor stays visible.
                            Text(stringResource(R.string.enter_watermark_name_hint), color = Color.White.copy(alpha = 0.4f), fontSize = 16.sp)
                        }
                        field()
                    },
                )
                TextButton(onClick = onSave, content = WatermarkPickerSheetSlots.doneTextButton)
            } else {
                Text(displayName, color = Color.White, fontSize = 16.sp, maxLines = 1, modifier = Modifier.weight(1f))
                if (selected) Icon(Icons.Filled.Check, contentDescription = null, tint = Color.White)
            }
        }
    }
}

@Composable
private fun RowAction(text: String, color: Color, onClick: () -> Unit, tag: String) {
    // Each action takes half the action width, so the two together fill exactly the space the open
    // row reveals.
    Box(
        Modifier.width(LibraryActionsWidth / 2).fillMaxHeight().background(color).clickable(onClick = onClick).testTag(tag),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 15.sp) }
}

/** Saves the draft as [watermark]'s new name; success ends editing, failure shows an error. */
internal fun renameWatermark(
    context: Context,
    draftState: MutableState<String>,
    editingIdState: MutableState<String?>,
    onCatalogChanged: () -> Unit,
    errorState: MutableState<String?>,
    watermark: Watermark,
) {
    // Runs on the caller's thread. The draft is trimmed before saving; on success the editing id
    // is cleared and the catalogue reloaded, and on failure the error holder is set, which opens
    // the sheet's dialog while the field stays open.
    WatermarkManager.rename(context, watermark.id, draftState.value.trim())
        .onSuccess {
            setWatermarkPickerEditingId(editingIdState, null)
            onCatalogChanged()
        }
        .onFailure { errorState.value = context.getString(R.string.watermark_save_failed) }
}

// Reads and writes of the picker's state holders.
internal fun watermarkPickerOpenId(openIdState: MutableState<String?>): String? = openIdState.value

internal fun setWatermarkPickerOpenId(openIdState: MutableState<String?>, value: String?) { openIdState.value = value }

internal fun watermarkPickerEditingId(editingIdState: MutableState<String?>): String? = editingIdState.value

internal fun setWatermarkPickerEditingId(editingIdState: MutableState<String?>, value: String?) { editingIdState.value = value }

internal fun setWatermarkPickerDraft(draftState: MutableState<String>, value: String) { draftState.value = value }

internal fun setWatermarkPickerDragging(draggingState: MutableState<Boolean>, value: Boolean) { draggingState.value = value }

internal fun setWatermarkPickerDeleting(deletingState: MutableState<Watermark?>, value: Watermark?) { deletingState.value = value }
