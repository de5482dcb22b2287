/*
 * Builds one LibraryRow per watermark in a lazy list, deriving each row's selected, expanded and
 * editing flags by comparing its id with the picker's shared id states. The row callbacks are
 * remembered action objects that are handed those same MutableStates, so every row shares one open
 * id, one edit id, one draft, one dragging flag and one pending delete.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.remote_camera.videoextraction.watermark.Watermark

/**
 * One library row per watermark, with the row callbacks bound to the
 * picker's shared state (open menu, edit draft, dragging, deleting).
 */
internal fun LazyListScope.watermarkItemContent(
    items: List<Watermark>,
    nameOf: (Watermark) -> String,
    selectedId: String,
    context: android.content.Context,
    onCatalogChanged: () -> Unit,
    onSelect: (Watermark) -> Unit,
    openId: MutableState<String?>,
    editingId: MutableState<String?>,
    draft: MutableState<String>,
    error: MutableState<String?>,
    dragging: MutableState<Boolean>,
    deleting: MutableState<Watermark?>,
) {
    items(items) { entry ->
        val name = nameOf(entry)
        val selected = entry.id == selectedId
        // openId holds a single id, so only rows whose id matches it are expanded; editingId works
        // the same way for editing.
        val expanded = openId.value == entry.id
        val editing = editingId.value == entry.id
        // Reading draft.value here makes this item recompose whenever the shared draft text
        // changes.
        val draftValue = draft.value
        val draftChanged = remember { WatermarkPickerDraftSetter(draft) }
        // Keyed on entry, context and onCatalogChanged, so a changed value builds a new action
        // instead of reusing a stale one.
        val save = remember(entry, context, onCatalogChanged) { WatermarkPickerRenameAction(entry, context, draft, editingId, onCatalogChanged, error) }
        val openChanged = remember(entry) { WatermarkPickerOpenToggle(entry, openId) }
        val dragChanged = remember { WatermarkPickerDraggingSetter(dragging) }
        val select = remember(onSelect, entry) { WatermarkPickerSelectAction(onSelect, entry, openId, editingId) }
        val edit = remember(entry) { WatermarkPickerEditAction(entry, openId, editingId, draft) }
        val delete = remember(entry) { WatermarkPickerDeleteAction(entry, openId, deleting) }
        LibraryRow(
            entry = entry, displayName = name, selected = selected, expanded = expanded,
            editing = editing, draft = draftValue, onDraftChange = draftChanged, onSave = save, onOpenChange = openChanged,
            onDraggingChange = dragChanged, onTap = select, onEdit = edit, onDelete = delete,
        )
    }
}
