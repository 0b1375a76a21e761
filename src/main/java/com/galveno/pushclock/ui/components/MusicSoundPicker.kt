/*
 * Builds the alarm song picker. A search field drives a debounced catalog query whose outcome is
 * held in a SearchPhase and drawn as a spinner, an empty state or result rows, while a blank query
 * lists the saved songs instead. Picking a result reuses the saved copy for that track ID if the
 * store has one; otherwise the song is downloaded and saved, retrying once with a normalized copy,
 * and only then reported through onSelect. While that runs, savingTrackId disables the rows.
 * SongStreamPlayer streams catalog previews and the preview manager plays saved sounds, and every
 * selection path stops them. Saved rows sit in a swipe wrapper whose offset is clamped by
 * snapSwipeOffset and animated by settle.
 */
package com.galveno.pushclock.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.runtime.MutableFloatState
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.galveno.pushclock.audio.AudioImporter
import com.galveno.pushclock.audio.ImportResult
import com.galveno.pushclock.audio.SoundPreviewManager
import com.galveno.pushclock.data.CustomSoundStore
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.CustomSound
import com.galveno.pushclock.music.ITunesSong
import com.galveno.pushclock.music.ITunesSongSearch
import com.galveno.pushclock.ui.Haptics
import com.galveno.pushclock.ui.dismissKeyboardOnScroll
import com.galveno.pushclock.ui.dismissKeyboardOnTap
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.rememberSoundPreviewManager
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Radius
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.SystemTint
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.pressable
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Width of the delete button revealed by swiping a saved song. */
private val DeleteRevealWidth = 64.dp

/**
 * Lets the user search iTunes for a song preview to use as the alarm sound, or pick one
 * of their saved songs.
 */
@Composable
fun MusicSoundPicker(
    selected: AlarmSound,
    customSounds: List<CustomSound>,
    onSelect: (AlarmSound) -> Unit,
    onDeleteSong: (String) -> Unit,
    modifier: Modifier = Modifier,
    horizontalPadding: Dp = 16.dp,
    bottomContentPadding: Dp = 12.dp,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plays saved sounds; its playingSound is compared with AlarmSound.custom(id) to show the play
    // state of saved rows.
    val previewManager = rememberSoundPreviewManager()
    val songStore = rememberContainer().customSoundStore
    // The single source for both the text field and the debounce effect below; any change restarts
    // that effect.
    var query by remember { mutableStateOf("") }
    // Written only by the LaunchedEffect, so the list always reflects the last search that was
    // allowed to finish.
    var phase by remember { mutableStateOf<SearchPhase>(SearchPhase.Idle) }
    // Non-null while one catalog song is being downloaded and saved; row taps and play buttons are
    // enabled only when this is null, so the UI starts at most one save at a time.
    var savingTrackId by remember { mutableStateOf<Long?>(null) }
    var showDownloadError by remember { mutableStateOf(false) }
    // Remembered so one player survives recomposition; the DisposableEffect stops it, releasing
    // its MediaPlayer, when the picker leaves composition.
    val streamPlayer = remember { SongStreamPlayer() }
    DisposableEffect(Unit) { onDispose { streamPlayer.stop() } }
    // Recomputed on every recomposition from the caller's list; only entries flagged isSong appear
    // under My Songs.
    val librarySongs = customSounds.filter { it.isSong }

    // Debounce-as-you-type: restart the timer on each keystroke, search after it settles.
    LaunchedEffect(query) {
        // Trimming makes a whitespace-only query count as empty, so it returns to Idle without any
        // network call.
        val trimmed = query.trim()
        if (trimmed.isEmpty()) {
            phase = SearchPhase.Idle
            return@LaunchedEffect
        }
        // Typing "a" then "ab" 200 ms apart cancels the first run here, so only "ab" is searched,
        // 400 ms after the last keystroke.
        delay(400)
        phase = SearchPhase.Searching
        // A null result is mapped to Failed; any list, even an empty one, becomes Loaded.
        val results = ITunesSongSearch.search(trimmed)
        phase = if (results == null) SearchPhase.Failed else SearchPhase.Loaded(results)
    }

    // Used by select and by the keyboard Search action to hide the keyboard.
    val focusManager = LocalFocusManager.current

    // A catalog song counts as selected when its saved copy is the current alarm sound.
    fun isSelected(song: ITunesSong): Boolean {
        // A catalog song with no saved copy is never shown as selected, so a fresh result only
        // shows the check after it is saved and the caller passes the new sound back as selected.
        val saved = songStore.soundForTrack(song.trackId) ?: return false
        return selected == AlarmSound.custom(saved.id)
    }

    fun select(song: ITunesSong) {
        // Hiding the keyboard and stopping any saved-sound preview happen first, so only the
        // catalog stream can be heard from here on.
        focusManager.clearFocus()
        previewManager.stop()
        // A song that is already saved is reused instead of downloaded again.
        val existing = songStore.soundForTrack(song.trackId)
        if (existing != null) {
            streamPlayer.stop()
            onSelect(AlarmSound.custom(existing.id))
            return
        }
        // A song that is already streaming is left playing rather than restarted, because play
        // stops the current player first and would cut the audio; the user keeps hearing the
        // preview during the download.
        if (streamPlayer.playingTrackId != song.trackId) {
            streamPlayer.play(song)
        }
        // Puts a spinner in this row in place of its buttons and disables every row until the
        // finally below clears it.
        savingTrackId = song.trackId
        // The composition's scope cancels this work when the picker leaves the screen; the finally
        // blocks still run, so temporary files are deleted and the flag is reset.
        scope.launch {
            // Saves the first 29.5 s of the clip.
            suspend fun save(file: File) = songStore.add(
                song.trackName,
                file,
                0L,
                29_500L,
                song.artistName,
                song.artworkUrl100,
                song.trackId,
            )
            // Guarantees savingTrackId is reset on every exit: a failed download, a failed save,
            // an exception, cancellation or success.
            try {
                // A null file means the preview could not be downloaded; the user sees the same
                // error dialog as for a failed save.
                val file = ITunesSongSearch.downloadPreview(context, song)
                if (file == null) {
                    showDownloadError = true
                    return@launch
                }
                // The downloaded file is deleted once saving returns or throws, whichever path
                // produced the result.
                val saved = try {
                    // A null from the store triggers the single retry with a normalized copy; a
                    // non-null result skips normalizing entirely.
                    save(file) ?: run {
                        // If the raw download can't be saved, it is normalized and saved again.
                        val result = AudioImporter.normalize(context, Uri.fromFile(file))
                        // Only a Success carries a file; any other import result yields null,
                        // which leads to the error dialog.
                        if (result is ImportResult.Success) {
                            try {
                                save(result.file)
                            } finally {
                                // The normalized file is deleted after the second save attempt,
                                // whether or not that attempt succeeded.
                                result.file.delete()
                            }
                        } else {
                            null
                        }
                    }
                } finally {
                    file.delete()
                }
                // Only a successful save stops the stream and reports the new custom sound as the
                // selection.
                if (saved != null) {
                    streamPlayer.stop()
                    onSelect(AlarmSound.custom(saved.id))
                } else {
                    // Reached when both the raw and the normalized save returned null.
                    showDownloadError = true
                }
            } finally {
                savingTrackId = null
            }
        }
    }

    // Tapping or scrolling the list hides the keyboard through the two modifiers; the whole picker
    // is one lazy list so results and saved songs scroll together.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .dismissKeyboardOnTap()
            .dismissKeyboardOnScroll(),
        contentPadding = PaddingValues(top = 12.dp, bottom = bottomContentPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Every item has a stable key, so switching between the search, result and saved-song
        // branches keeps the text field's state.
        item(key = "search") {
            Box(Modifier.padding(horizontal = horizontalPadding)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(text = tr("Song or artist")) },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    trailingIcon = if (query.isNotEmpty()) {
                        {
                            // Clearing the query also stops the stream; the empty query sends the
                            // effect back to Idle and the list back to the saved songs.
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = tr("Clear"),
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .pressable(
                                        onClick = {
                                            query = ""
                                            streamPlayer.stop()
                                        },
                                    )
                                    .padding(4.dp),
                            )
                        }
                    } else {
                        // No trailing icon while the field is empty.
                        null
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                    singleLine = true,
                    shape = AppShapes.card,
                )
            }
        }
        // While the query is blank, the saved songs are listed instead of search results.
        if (query.isNotBlank()) {
            // The delegated phase is copied into a local so the Loaded branch can smart-cast it.
            when (val current = phase) {
                // Idle only shows here between typing into an empty field and the end of the 400
                // ms delay, so it gets the spinner too; when a query is refined, the previous
                // results stay visible until Searching is set.
                SearchPhase.Idle, SearchPhase.Searching -> item(key = "searching") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 32.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(28.dp))
                    }
                }

                // Shown when the search returned null.
                SearchPhase.Failed -> item(key = "failed") {
                    MusicEmptyState(
                        icon = Icons.Filled.WifiOff,
                        title = tr("Search failed"),
                        subtitle = tr("Check your connection and try again."),
                    )
                }

                is SearchPhase.Loaded -> {
                    val songs = current.songs
                    // An empty Loaded list is a successful search with no matches, not a failure.
                    if (songs.isEmpty()) {
                        item(key = "no_results") {
                            MusicEmptyState(
                                icon = Icons.AutoMirrored.Filled.HelpOutline,
                                title = tr("No songs found"),
                                subtitle = tr("Try a different song or artist name."),
                            )
                        }
                    } else {
                        // Keys are the track IDs, which LazyColumn requires to be unique within
                        // the results.
                        items(songs.size, key = { songs[it].trackId }) { index ->
                            val song = songs[index]
                            Box(Modifier.padding(horizontal = horizontalPadding)) {
                                // The play state reads streamPlayer.playingTrackId, which is
                                // Compose state, so rows recompose when streaming starts or stops;
                                // isSelected does a store lookup for each row on each
                                // recomposition.
                                SongRow(
                                    title = song.trackName,
                                    subtitle = song.artistName,
                                    artworkUrl = song.artworkUrl100,
                                    selected = isSelected(song),
                                    playing = streamPlayer.playingTrackId == song.trackId,
                                    downloading = savingTrackId == song.trackId,
                                    enabled = savingTrackId == null,
                                    onSelect = { select(song) },
                                    onTogglePlay = PreviewSongAction(previewManager, streamPlayer, song),
                                )
                            }
                        }
                        // The attribution line appears only under a non-empty result list.
                        item(key = "attribution") {
                            Text(
                                text = tr("Search results provided by iTunes"),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 4.dp),
                                style = AppType.label,
                                color = MaterialTheme.colorScheme.outline,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        } else if (librarySongs.isEmpty()) {
            // The blank query with no saved songs shows an invitation to search instead of an
            // empty list.
            item(key = "empty") {
                MusicEmptyState(
                    icon = Icons.AutoMirrored.Filled.QueueMusic,
                    title = tr("Wake up to a song"),
                    subtitle = tr("Search for any song. Its first 30 seconds become your alarm sound."),
                )
            }
        } else {
            item(key = "my_songs_hdr") {
                Text(
                    text = tr("My Songs"),
                    modifier = Modifier.padding(horizontal = horizontalPadding),
                    fontWeight = FontWeight.Bold,
                    style = AppType.subtext,
                )
            }
            // Keyed by saved-song id, so each row's swipe offset stays with its song when others
            // are deleted.
            items(librarySongs.size, key = { librarySongs[it].id }) { index ->
                val song = librarySongs[index]
                Box(Modifier.padding(horizontal = horizontalPadding)) {
                    // The saved song is wrapped for swipe-to-delete; tapping the row stops both
                    // players before reporting the saved sound as selected.
                    SwipeToDeleteSong(onDelete = DeleteSongAction(previewManager, onDeleteSong, song)) {
                        SongRow(
                            title = song.name,
                            subtitle = song.artistName,
                            artworkUrl = song.artworkUrl,
                            selected = selected == AlarmSound.custom(song.id),
                            playing = previewManager.playingSound == AlarmSound.custom(song.id),
                            downloading = false,
                            enabled = savingTrackId == null,
                            onSelect = {
                                previewManager.stop()
                                streamPlayer.stop()
                                onSelect(AlarmSound.custom(song.id))
                            },
                            onTogglePlay = TogglePreviewAction(streamPlayer, previewManager, AlarmSound.custom(song.id)),
                        )
                    }
                }
            }
        }
    }

    // One dialog covers both a failed download and a failed save; dismissing it only clears the
    // flag.
    if (showDownloadError) {
        AlertDialog(
            onDismissRequest = { showDownloadError = false },
            confirmButton = {
                TextButton(onClick = { showDownloadError = false }) { Text(tr("OK")) }
            },
            title = { Text(text = tr("Couldn't save song")) },
            text = { Text(tr("Check your connection and try again.")) },
        )
    }
}

/**
 * Card row for one song: artwork over a note icon, the title and an optional artist, then either a
 * spinner while downloading or a play/pause button and the selection circle. enabled gates both
 * the row tap and the play button, and selected picks the border colour and which haptic the tap
 * uses.
 */
@Composable
private fun SongRow(
    title: String,
    subtitle: String?,
    artworkUrl: String?,
    selected: Boolean,
    playing: Boolean,
    downloading: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit,
    onTogglePlay: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressable(enabled = enabled, haptic = if (selected) Haptics.tap else Haptics.select, onClick = onSelect)
            .cardSurface()
            .border(
                2.dp,
                if (selected) selectedGreen else Color.Transparent,
                AppShapes.card,
            )
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(44.dp).clip(AppShapes.nested(Radius.card, Spacing.xs))
                .background(AppTheme.current.elevatedFill),
            contentAlignment = Alignment.Center,
        ) {
            // The note icon is drawn first and the artwork is drawn over it at full size, so the
            // note stays visible until or unless the artwork draws.
            Icon(
                imageVector = Icons.Filled.MusicNote,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            AsyncImage(
                model = artworkUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // The weight gives the text all remaining width, so long titles end in an ellipsis instead
        // of pushing the buttons out.
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = AppType.body,
            )
            // A null or empty artist omits the second line entirely.
            if (!subtitle.isNullOrEmpty()) {
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = AppType.caption,
                )
            }
        }
        // While downloading, the spinner replaces both the play button and the selection circle.
        if (downloading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.5.dp)
        } else {
            // Play/pause button for streaming the song preview.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(AppShapes.nested(Radius.card, Spacing.xs))
                    .background(streamPink.copy(alpha = 0.16f))
                    .pressable(enabled = enabled, haptic = Haptics.toggle(!playing), onClick = onTogglePlay),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (playing) "Pause" else "Play",
                    modifier = Modifier.size(18.dp),
                    tint = streamPink,
                )
            }
            SelectionCircle(selected = selected)
        }
    }
}

/**
 * Trailing marker of a song row: an empty ring when unselected, a green-filled check
 * when it is the alarm sound.
 */
@Composable
private fun SelectionCircle(selected: Boolean) {
    // Unselected gives a 2 dp outline ring and selected a green fill under a white check; both are
    // clipped to a 24 dp circle.
    val base = Modifier.size(24.dp).clip(CircleShape)
    val tinted = if (selected) {
        Modifier.background(selectedGreen)
    } else {
        Modifier.border(2.dp, MaterialTheme.colorScheme.outline, CircleShape)
    }
    Box(modifier = base.then(tinted), contentAlignment = Alignment.Center) {
        if (selected) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color.White,
            )
        }
    }
}

// Border and check fill of the selected song.
private val selectedGreen: Color
    /**
     * A composable getter, so the colour follows the current theme each time it is read.
     */
    @Composable get() = AppTheme.current.success

// Tint of the preview play/pause button.
private val streamPink: Color
    @Composable get() = SystemTint.PINK.color

/**
 * Swipe-to-delete wrapper for a saved song row. Dragging left reveals a delete button;
 * dragging past 60% of the row width deletes the song.
 */
@Composable
private fun SwipeToDeleteSong(onDelete: () -> Unit, content: @Composable () -> Unit) {
    // Used to launch snaps and animations from the non-suspending drag and click callbacks.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // At density 2, 64 dp is 128 px and the 10 dp gap is 20 px, so revealPx is 148.
    val deleteWidthPx = with(density) { DeleteRevealWidth.toPx() }
    val trailingGapPx = with(density) { 10.dp.toPx() }
    // Resting offset of the row while the delete button is shown.
    val revealPx = deleteWidthPx + trailingGapPx
    // 0 means closed and negative values mean slid left; the state is remembered per list item, so
    // it follows the song's key.
    val offsetX = remember { Animatable(0f) }
    // Filled by onSizeChanged; it stays 0 until the first layout, which disables both the drag
    // range and the delete threshold.
    val rowWidthPx = remember { mutableFloatStateOf(0f) }

    Box(modifier = Modifier.onSizeChanged { rowWidthPx.floatValue = it.width.toFloat() }) {
        // The red background is composed only while the row is shifted left.
        if (offsetX.value < 0f) {
            Box(
                modifier = Modifier
                    .matchParentSize(),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The delete button grows with the drag once it is pulled past its normal width.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(
                            with(density) {
                                // At density 2 with the row dragged to -300 px, the width is
                                // max(128, 300 - 20) = 280 px, or 140 dp; at -100 px it stays 128
                                // px.
                                maxOf(DeleteRevealWidth.toPx(), (-offsetX.value) - trailingGapPx).toDp()
                            },
                        )
                        .clip(shape = AppShapes.card)
                        .background(MaterialTheme.colorScheme.error)
                        .pressable(haptic = Haptics.warning, onClick = onDelete),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = tr("Delete"),
                        tint = MaterialTheme.colorScheme.onError,
                    )
                }
            }
        }

        // Each drag delta launches a snap that is clamped by snapSwipeOffset, so the row never
        // moves right of 0 or further left than its own width.
        val draggableState = rememberDraggableState { delta ->
            scope.launch {
                snapSwipeOffset(offsetX, delta, rowWidthPx)
            }
        }

        Box(
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .draggable(
                    state = draggableState,
                    orientation = Orientation.Horizontal,
                    onDragStopped = { velocity ->
                        val rowWidth = rowWidthPx.floatValue
                        when {
                            // With a 1000 px row, releasing below -600 px animates the row to
                            // -1000 and calls onDelete at once, without waiting for the animation;
                            // the width check keeps an unmeasured row from meeting the threshold.
                            rowWidth > 0f && offsetX.value < -rowWidth * 0.6f -> {
                                settle(scope, offsetX, -rowWidth)
                                onDelete()
                            }
                            // A rightward fling faster than 500 px/s closes the row; it is checked
                            // before the reveal rule, so this holds even when the row is past
                            // halfway open.
                            velocity > 500f -> settle(scope, offsetX, 0f)
                            // A leftward fling or a release beyond half the reveal distance opens
                            // the row; with revealPx 148, any offset below -74 px snaps to -148.
                            velocity < -500f || offsetX.value < -revealPx * 0.5f ->
                                settle(scope, offsetX, -revealPx)
                            else -> settle(scope, offsetX, 0f)
                        }
                    },
                ),
        ) {
            // The row content moves with the offset, while the delete button stays fixed behind
            // it.
            content()
            // While the delete button is revealed, tapping the row closes it.
            if (offsetX.targetValue == -revealPx) {
                // The overlay depends on targetValue, so it appears as soon as the open animation
                // starts; it lies above the content, so a tap closes the row instead of selecting
                // the song, and indication is null so no ripple shows.
                val closeInteractionSource = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clickable(
                            interactionSource = closeInteractionSource,
                            indication = null,
                        ) { settle(scope, offsetX, 0f) },
                )
            }
        }
    }
}

/**
 * Starts the animation without waiting for it; a new animateTo on the same Animatable cancels one
 * already running, so the last settle wins.
 */
private fun settle(
    scope: CoroutineScope,
    offsetX: Animatable<Float, AnimationVector1D>,
    target: Float,
) {
    scope.launch { offsetX.animateTo(target) }
}

/**
 * A centred icon, title and subtitle, used for a failed search, no results and an empty song
 * library.
 */
@Composable
private fun MusicEmptyState(icon: ImageVector, title: String, subtitle: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(32.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, fontWeight = FontWeight.SemiBold, style = AppType.body)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = AppType.subtext)
    }
}

/**
 * Drags the song row by [delta] and clamps it to `[-rowWidthPx, 0]`, so the row
 * can only slide left, at most by its own measured width.
 */
suspend fun snapSwipeOffset(
    offset: Animatable<Float, AnimationVector1D>,
    delta: Float,
    rowWidthPx: MutableFloatState,
) {
    // With the value at -100, a delta of -50 and a width of 300, the row moves to -150; a delta of
    // +200 gives 100, which is clamped to 0. While the width is 0, every drag is clamped to 0.
    offset.snapTo((offset.value + delta).coerceIn(-rowWidthPx.floatValue, 0f))
}
