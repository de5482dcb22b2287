/*
 * Lets the user pick a range of photos to clean, once the app may read images. Permission state
 * lives in this composable. On first composition a missing permission shows the explanation and
 * opens the system request, and once access is held the view model loads the summaries. The
 * all-photos summary and the month summaries fill a lazy list. Its month rows are built by
 * PhotoCleanerRangeItemContent from the expanded-month set and day-summary map held here. Every
 * chosen range passes through one handler, which asks before discarding saved marks that belong to
 * a different range.
 */
package com.example.remote_camera.ui.photocleaner

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.remote_camera.R
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary
import com.example.remote_camera.ui.photocleaner.components.HighlightStyle
import com.example.remote_camera.ui.photocleaner.components.PhotoCleanerRangeCard
import com.example.remote_camera.util.PermissionManager
import com.example.remote_camera.util.PhotoCleanerPersistenceService
import com.example.remote_camera.viewmodel.PhotoCleanerRangeSelectionViewModel

/**
 * Picks the range to clean: all photos, a month, or (after expanding a month) a day.
 */
@Composable
fun PhotoCleanerRangeSelectionScreen(
    onStartCleaning: (PhotoCleanerFilter) -> Unit,
    onNavigateBack: () -> Unit
) {
    val viewModel: PhotoCleanerRangeSelectionViewModel = viewModel()
    val context = LocalContext.current
    // READ_MEDIA_IMAGES exists from Android 13 (TIRAMISU); older releases grant photo access
    // through READ_EXTERNAL_STORAGE.
    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
    // The check runs only on first composition; after that only the launcher result changes this
    // value.
    var hasPermission by remember { mutableStateOf(PermissionManager.hasPermission(context, permission)) }
    var showPermissionExplanation by remember { mutableStateOf(false) }
    // Whatever the answer, the explanation is hidden again. A denial leaves hasPermission false,
    // so the grant button below appears.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        hasPermission = isGranted
        showPermissionExplanation = false
    }
    // Keyed on Unit, so the automatic request fires once per entry into the composition; any later
    // request comes from the grant button.
    LaunchedEffect(Unit) {
        if (!hasPermission) {
            showPermissionExplanation = true
            permissionLauncher.launch(permission)
        }
    }
    // Reruns whenever hasPermission changes, so a grant from the launcher starts loading with no
    // other trigger, and permission already held loads on first composition.
    LaunchedEffect(hasPermission) {
        if (hasPermission) viewModel.loadSummaries()
    }

    // Plain values, not delegates: the lazy list must read the same list its items were built from.
    val allSummary = viewModel.allSummary.collectAsState().value
    val monthSummaries = viewModel.monthSummaries.collectAsState().value
    val isLoading by viewModel.isLoading.collectAsState()
    // Kept as MutableState holders rather than delegates, so the same holders can be passed to
    // PhotoCleanerRangeItemContent below.
    val expandedMonths = remember { mutableStateOf<Set<String>>(emptySet()) }
    val daySummaries = remember { mutableStateOf<Map<String, List<PhotoCleanerRangeSummary>>>(emptyMap()) }

    // Saved marks of another range would be overwritten by the first mark in this one: ask first.
    var restartFilter by remember { mutableStateOf<PhotoCleanerFilter?>(null) }
    // Remembered per onStartCleaning, so the lambda stays the same across recompositions and the
    // remembered card click below is not rebuilt each time.
    val handleNavigateToCleaner: (PhotoCleanerFilter) -> Unit = remember(onStartCleaning) {
        { filter ->
            val pending = if (PhotoCleanerPersistenceService.hasPendingMarks(context)) {
                PhotoCleanerPersistenceService.loadPendingMarks(context)
            } else {
                null
            }
            // Example: saved marks belong to filter id A and the user picks B, so restartFilter
            // becomes B and the dialog opens. Picking A again, or having no saved marks, starts
            // cleaning at once.
            if (pending != null && pending.filter.id != filter.id) restartFilter = filter else onStartCleaning(filter)
        }
    }
    // Built on every composition from the current monthSummaries, so the item content and the key
    // and content-type adapters below index the same list.
    val itemContent = PhotoCleanerRangeItemContent(
        monthSummaries, expandedMonths, handleNavigateToCleaner, viewModel, daySummaries
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(horizontal = 16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onNavigateBack,
                modifier = Modifier.clip(CircleShape).background(Color.White),
                content = photoCleanerBackIcon
            )
            Text(
                text = stringResource(R.string.feature_album_cleanup),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 12.dp)
            )
        }

        // Shown only while a request is pending and access is still missing; the launcher callback
        // clears the flag, which fades it out.
        AnimatedVisibility(
            visible = showPermissionExplanation && !hasPermission,
            enter = fadeIn(),
            exit = fadeOut(),
            content = storagePermissionExplanation
        )

        // The first branch shows the grant button only when no request is pending. The spinner
        // needs allSummary to be null, so a reload over existing data keeps the list on screen.
        if (!hasPermission) {
            if (!showPermissionExplanation) {
                Button(
                    onClick = {
                        showPermissionExplanation = true
                        permissionLauncher.launch(permission)
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 24.dp),
                    content = grantPermissionButtonText
                )
            }
        } else if (isLoading && allSummary == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color.White)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A null all-photos summary just leaves out the top card; the month rows still
                // show.
                allSummary?.let { all ->
                    item(key = all.id) {
                        // The all-photos card never expands, so its toggle does nothing, and its
                        // click action is remembered per handler and summary.
                        PhotoCleanerRangeCard(
                            summary = all,
                            style = HighlightStyle.All,
                            isMonth = false,
                            isExpanded = false,
                            onToggleExpansion = {},
                            onClick = remember(handleNavigateToCleaner, all) { NavigateToCleanerAction(handleNavigateToCleaner, all) }
                        )
                    }
                }
                // Each month row is keyed by its id, and every row gets a null content type. Both
                // adapters look items up in monthSummaries by position, so they must get the same
                // list as count and itemContent.
                items(
                    count = monthSummaries.size,
                    key = ItemKeyAt({ (it as PhotoCleanerRangeSummary).id }, monthSummaries),
                    contentType = ItemContentTypeAt(NullContentType, monthSummaries),
                    itemContent = itemContent
                )
            }
        }
    }

    // Confirm clears the saved marks before starting the new range. Dismissing or cancelling only
    // resets restartFilter, which keeps the marks and stays on this screen.
    restartFilter?.let { filter ->
        AlertDialog(
            onDismissRequest = { restartFilter = null },
            title = { Text(stringResource(R.string.photo_cleaner_restart_confirm_title)) },
            text = { Text(stringResource(R.string.photo_cleaner_restart_confirm_message)) },
            confirmButton = {
                TextButton(onClick = {
                    restartFilter = null
                    PhotoCleanerPersistenceService.clearMarks(context)
                    onStartCleaning(filter)
                }) { Text(stringResource(R.string.confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { restartFilter = null }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}
