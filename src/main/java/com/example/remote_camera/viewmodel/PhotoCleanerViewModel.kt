/*
 * Holds the state for stepping through a filtered set of device images, marking some for deletion
 * and deleting them. Images load once on creation, and saved marks are then restored only if they
 * were stored for the same filter id. Every change to the marks or the position is written back
 * through the persistence service, so a later instance can resume from it. Deletion either
 * finishes at once or exposes an IntentSender that the UI has to act on.
 */
package com.example.remote_camera.viewmodel

import android.app.Application
import android.content.IntentSender
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoItem
import com.example.remote_camera.util.MediaStoreRepository
import com.example.remote_camera.util.PhotoCleanerPersistenceService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PhotoCleanerViewModel(
    application: Application,
    private val filter: PhotoCleanerFilter
) : AndroidViewModel(application) {

    private val repository = MediaStoreRepository(application)

    private val _photos = MutableStateFlow<List<PhotoItem>>(emptyList())
    val photos: StateFlow<List<PhotoItem>> = _photos.asStateFlow()

    private val _currentIndex = MutableStateFlow(0)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()

    /**
     * Ids are kept in a set so each photo counts once, while markedSize is a running sum of their
     * sizes and is never recomputed from photos.
     */
    private val _markedPhotoIds = MutableStateFlow<Set<Long>>(emptySet())
    val markedPhotoIds: StateFlow<Set<Long>> = _markedPhotoIds.asStateFlow()

    private val _markedSize = MutableStateFlow(0L)
    val markedSize: StateFlow<Long> = _markedSize.asStateFlow()

    /**
     * Non-null while a system deletion confirmation is pending; onDeleteSuccess or
     * clearIntentSender sets it back to null.
     */
    private val _intentSender = MutableStateFlow<IntentSender?>(null)
    val intentSender: StateFlow<IntentSender?> = _intentSender.asStateFlow()

    init {
        loadPhotos()
    }

    private fun loadPhotos() {
        viewModelScope.launch {
            val loadedPhotos = repository.getImages(filter)
            _photos.value = loadedPhotos
            // A reload after a delete can shorten the list, so the index is kept inside it.
            _currentIndex.value = _currentIndex.value.coerceAtMost(loadedPhotos.lastIndex).coerceAtLeast(0)
            // Runs after the photo list is set, because the restored index is clamped against that
            // list.
            restoreMarks()
        }
    }

    private fun restoreMarks() {
        val persistedState = PhotoCleanerPersistenceService.loadPendingMarks(getApplication())
        // Marks saved under a different filter id are ignored here.
        if (persistedState == null || persistedState.filter.id != filter.id) {
            return
        }

        // Ids are stored as strings, and any entry that does not parse as a Long is dropped.
        val restoredIds = persistedState.markedPhotoIds
            .mapNotNull { it.toLongOrNull() }
            .toSet()
        _markedPhotoIds.value = restoredIds
        // The stored total is taken as is, so it can still include the sizes of restored ids that
        // are no longer in photos.
        _markedSize.value = persistedState.markedTotalSize
        _currentIndex.value = if (_photos.value.isNotEmpty()) {
            // With 3 photos, a saved index of 7 becomes 2.
            persistedState.currentIndex.coerceIn(0, _photos.value.lastIndex)
        } else {
            0
        }
    }

    fun markPhoto(photo: PhotoItem) {
        val currentMarked = _markedPhotoIds.value.toMutableSet()
        // add returns false for an id that is already marked, so a repeated call neither adds the
        // size twice nor persists.
        if (currentMarked.add(photo.id)) {
            // A new set is assigned instead of mutating the old one, so StateFlow collectors see a
            // changed value.
            _markedPhotoIds.value = currentMarked
            _markedSize.value += photo.size
            persist()
        }
    }

    fun unmarkPhoto(photo: PhotoItem) {
        val currentMarked = _markedPhotoIds.value.toMutableSet()
        if (currentMarked.remove(photo.id)) {
            _markedPhotoIds.value = currentMarked
            _markedSize.value -= photo.size
            persist()
        }
    }

    fun toggleMark(photo: PhotoItem) {
        if (_markedPhotoIds.value.contains(photo.id)) {
            unmarkPhoto(photo)
        } else {
            markPhoto(photo)
        }
    }
    
    fun setCurrentIndex(index: Int) {
        // With 5 photos, 4 is accepted and 5 is rejected; with an empty list, any non-negative
        // index is accepted.
        if (index >= 0 && (index < _photos.value.size || _photos.value.isEmpty())) {
            _currentIndex.value = index
            persist()
        }
    }

    /**
     * Writes the whole current state each time and turns the ids into strings, the form that
     * restoreMarks parses back.
     */
    private fun persist() {
        PhotoCleanerPersistenceService.saveMarks(
            context = getApplication(),
            filter = filter,
            markedPhotoIds = _markedPhotoIds.value.map { it.toString() }.toSet(),
            markedTotalSize = _markedSize.value,
            currentIndex = _currentIndex.value
        )
    }

    fun deleteMarked() {
        viewModelScope.launch {
            val idsToDelete = _markedPhotoIds.value
            // Only marked ids found in the loaded list are deleted; if none match, nothing is
            // requested and the marks stay.
            val photosToDelete = _photos.value.filter { it.id in idsToDelete }
            val urisToDelete = photosToDelete.map { it.uri }
            
            if (urisToDelete.isNotEmpty()) {
                val intentSender = repository.deleteImages(urisToDelete)
                if (intentSender != null) {
                    _intentSender.value = intentSender
                } else {
                    // No user confirmation needed, deletion already done
                    onDeleteSuccess() 
                }
            }
        }
    }
    
    fun onDeleteSuccess() {
        viewModelScope.launch {
            // After deletion, reload photos to reflect changes
            loadPhotos()
            clearMarks()
            _intentSender.value = null // Reset intent sender
        }
    }
    
    /**
     * Drops a pending sender without reloading or clearing the marks.
     */
    fun clearIntentSender() {
        _intentSender.value = null
    }

    private fun clearMarks() {
        _markedPhotoIds.value = emptySet()
        _markedSize.value = 0L
        PhotoCleanerPersistenceService.clearMarks(getApplication())
    }
}
