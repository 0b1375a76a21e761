package com.galveno.pushclock.ui.mission

import android.Manifest
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import com.galveno.pushclock.alarm.LocalLiveAlarmId
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.permissions.openAppSettings
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.components.ThreeDButton
import com.galveno.pushclock.ui.components.ThreeDButtonVariant
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.video.MissionClipSaver
import com.galveno.pushclock.video.MissionShareClip
import com.galveno.pushclock.video.MissionShareComposer
import com.galveno.pushclock.video.MissionShareData
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Volume the alarm sound plays at during the replay preview. */
private const val ALARM_PREVIEW_GAIN = 0.35f

/**
 * Replay of the just-finished wake-up (with the alarm sound). The user can save
 * it to the gallery or share it as an MP4 via the system share sheet; the share
 * overlay is previewed on top of the video.
 */
@Composable
fun MissionReplayView(clip: MissionShareClip, onContinue: () -> Unit) {
    val context = LocalContext.current
    val theme = AppTheme.current
    val scope = rememberCoroutineScope()

    // Sound of the alarm that is currently ringing, if any.
    val container = rememberContainer()
    val liveAlarmId = LocalLiveAlarmId.current
    // The sound is null when no alarm is live or the store has no entry for the id.
    val sound = remember(liveAlarmId) {
        liveAlarmId?.let { container.alarmStore.byId(it)?.sound }
    }
    // Data for the share overlay.
    val shareData = remember(clip) { MissionShareData.capture(context, clip) }

    // Video pixel size, used for the overlay and the preview's aspect ratio;
    // null until loaded.
    val videoPx = remember(clip) { mutableStateOf<Pair<Int, Int>?>(null) }
    val overlay = remember(clip) { mutableStateOf<Bitmap?>(null) }
    // Last exported clip; repeat saves and shares reuse it.
    val exported = remember(clip) { mutableStateOf<File?>(null) }
    val isExporting = remember(clip) { mutableStateOf(false) }
    val saveState = remember(clip) { mutableStateOf(SaveState.IDLE) }

    // Read the video size off the main thread, then build the overlay bitmap.
    LaunchedEffect(clip) {
        // If the size cannot be read, videoPx and overlay stay null, so the preview falls back to
        // 9:16 with no overlay.
        val px = withContext(Dispatchers.IO) { videoPixelSize(clip.file) } ?: return@LaunchedEffect
        videoPx.value = px
        // The overlay is drawn at the video's native pixel size and stretched to the card by
        // FillBounds. Its layout therefore follows the frame, not the screen.
        overlay.value = withContext(Dispatchers.Default) {
            renderReplayBitmap(shareData, px)
        }
    }

    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            save(scope, saveState, context, clip, shareData, sound, exported)
        } else {
            saveState.value = SaveState.DENIED
        }
    }

    // Delete the exported .mp4 when the replay leaves the composition.
    DisposableEffect(clip) {
        // The key is clip, so this also runs when a new clip replaces the old one. The stale
        // export is deleted before the state slots are recreated for the new clip.
        onDispose { exported.value?.delete() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(theme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = Spacing.xl)
                .padding(top = Spacing.xl, bottom = Spacing.xxl),
            verticalArrangement = Arrangement.spacedBy(Spacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = tr("Watch your wake-up"),
                style = AppType.heading,
                color = MaterialTheme.colorScheme.onBackground,
                textAlign = TextAlign.Center,
            )

            // This is recomputed only when the sound changes, which is when VideoCard rebuilds its
            // audio player.
            val soundUri = remember(sound) { MissionShareComposer.soundUri(context, sound) }
            VideoCard(
                clip = clip,
                soundUri = soundUri,
                videoPx = videoPx.value,
                overlayBitmap = overlay.value,
            )

            Text(
                text = tr("Deleted automatically unless you save or share it."),
                style = AppType.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )

            // The weighted spacer pushes the buttons to the bottom of the column.
            Box(modifier = Modifier.weight(1f))

            // Primary: export the clip and share it.
            ThreeDButton(
                onClick = {
                    if (!isExporting.value) {
                        // The flag is set before the coroutine starts, so a second tap during the
                        // export is ignored even before recomposition disables the button.
                        isExporting.value = true
                        scope.launch {
                            val mp4 = ensureExported(context, clip, shareData, sound, exported)
                            // This is cleared before sharing, whether the export succeeded or not,
                            // so a null export re-enables the button without opening any share
                            // sheet.
                            isExporting.value = false
                            mp4?.let { shareVideo(context, it) }
                        }
                    }
                },
                variant = ThreeDButtonVariant.Green,
                modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.sm),
                enabled = !isExporting.value,
            ) {
                if (isExporting.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.sizeIn(maxWidth = 22.dp, maxHeight = 22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(text = tr("Share Video"), style = AppType.body)
                }
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Save to the gallery — cached like the share sheet's export.
                SaveButton(
                    saveState.value,
                    onClick = {
                        when (saveState.value) {
                            // FAILED retries along the same path as a first save, including the
                            // permission check.
                            SaveState.IDLE, SaveState.FAILED -> {
                                // Ask for the legacy write permission only where the saver needs it.
                                if (MissionClipSaver.needsPermission &&
                                    ContextCompat.checkSelfPermission(
                                        context, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    ) != PackageManager.PERMISSION_GRANTED
                                ) {
                                    // The result callback either runs save or records DENIED,
                                    // which turns the next tap into a settings link.
                                    saveLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                } else {
                                    save(scope, saveState, context, clip, shareData, sound, exported)
                                }
                            }
                            // Denied → deep-link to App Info so the user can grant it.
                            SaveState.DENIED -> openAppSettings(context)
                            // This is a no-op for safety; SaveButton already disables clicks in
                            // these states.
                            SaveState.SAVING, SaveState.SAVED -> Unit
                        }
                    },
                    modifier = Modifier.weight(1f),
                )

                // Continue — shares the row with Save, same weight.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .clickable { onContinue() },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = tr("Continue"),
                        style = AppType.headline,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/** Export the clip, then save it to the gallery. */
private fun save(
    scope: CoroutineScope,
    saveState: MutableState<SaveState>,
    context: Context,
    clip: MissionShareClip,
    shareData: MissionShareData,
    sound: AlarmSound?,
    exported: MutableState<File?>,
) {
    // SAVING is set synchronously, so SaveButton stops taking clicks before the export starts and
    // a double tap cannot start two saves.
    saveState.value = SaveState.SAVING
    scope.launch {
        val mp4 = ensureExported(context, clip, shareData, sound, exported)
        saveState.value = when {
            mp4 == null -> SaveState.FAILED
            // A successful export followed by a failed gallery write still leaves the export
            // cached, so "Try Again" only repeats the write.
            MissionClipSaver.saveToGallery(context, mp4) -> SaveState.SAVED
            else -> SaveState.FAILED
        }
    }
}

/**
 * The watermarked clip for [clip]: the cached export if there is one, otherwise
 * a freshly encoded one, which is then cached.
 */
internal suspend fun ensureExported(
    context: Context,
    clip: MissionShareClip,
    shareData: MissionShareData,
    sound: AlarmSound?,
    exported: MutableState<File?>,
): File? {
    // A cached file is returned without re-encoding, so a save after a share (or the reverse)
    // reuses one export. A failed export caches nothing, so the next tap encodes again.
    exported.value?.let { return it }
    val fresh = MissionShareComposer.export(context, clip, shareData, sound)
    // Only a successful export is cached. Null is passed through, so callers treat it as failure,
    // and the cache slot stays free for a retry.
    if (fresh != null) exported.value = fresh
    return fresh
}

/** Save-to-gallery button whose label and icon follow the save state. */
@Composable
private fun SaveButton(
    state: SaveState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val theme = AppTheme.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = modifier
            .heightIn(min = 44.dp)
            .clickable(enabled = state != SaveState.SAVING && state != SaveState.SAVED) { onClick() },
    ) {
        when (state) {
            SaveState.SAVING -> CircularProgressIndicator(
                modifier = Modifier.sizeIn(maxWidth = 20.dp, maxHeight = 20.dp),
                strokeWidth = 2.dp,
            )
            else -> {
                val (icon, label, tint) = when (state) {
                    SaveState.IDLE -> Triple(Icons.Filled.FileDownload, tr("Save"), theme.accent)
                    SaveState.SAVED -> Triple(Icons.Filled.Check, tr("Saved"), theme.success)
                    SaveState.DENIED -> Triple(Icons.Filled.Settings, tr("Allow Access"), theme.accent)
                    SaveState.FAILED -> Triple(Icons.Filled.FileDownload, tr("Try Again"), theme.warning)
                    // This branch cannot be reached because SAVING is handled above; it exists
                    // only to keep the when exhaustive.
                    SaveState.SAVING -> return@Row
                }
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = tint,
                    modifier = Modifier.sizeIn(maxWidth = 20.dp, maxHeight = 20.dp),
                )
                Text(
                    text = label,
                    style = AppType.headline,
                    color = tint,
                    modifier = Modifier.padding(start = Spacing.xs),
                )
            }
        }
    }
}

/**
 * Looping, muted preview of the raw clip with the share overlay drawn on top.
 * When the alarm sound is available it loops alongside the video.
 */
@Composable
private fun VideoCard(
    clip: MissionShareClip,
    soundUri: Uri?,
    videoPx: Pair<Int, Int>?,
    overlayBitmap: Bitmap?,
) {
    val context = LocalContext.current
    val player = remember(clip) {
        // Decoder fallback lets playback try another decoder if the preferred one fails to
        // initialise.
        ExoPlayer.Builder(context, DefaultRenderersFactory(context).setEnableDecoderFallback(true)).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.fromFile(clip.file)))
            repeatMode = Player.REPEAT_MODE_ONE
            // The video track is muted, so the only thing audible is the alarm sound at
            // ALARM_PREVIEW_GAIN.
            volume = 0f
            playWhenReady = true
            prepare()
        }
    }
    // The alarm sound loops alongside the preview. Rebuilt if the resolved
    // sound URI changes.
    val audio = remember(soundUri) {
        soundUri?.let {
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(it))
                repeatMode = Player.REPEAT_MODE_ONE
                volume = ALARM_PREVIEW_GAIN
                playWhenReady = true
                prepare()
            }
        }
    }
    // Each player is released when it is replaced or when the card leaves the composition.
    DisposableEffect(player) {
        onDispose { player.release() }
    }
    DisposableEffect(audio) {
        onDispose { audio?.release() }
    }

    // The card box matches the real video's aspect ratio (from the actual pixel
    // size) so the overlay — drawn over FillBounds, a stretch — and the share
    // card land where they will in the exported MP4, and neither is cropped.
    val aspect = videoPx?.takeIf { it.first > 0 && it.second > 0 }
        ?.let { it.first / it.second.toFloat() } ?: (9f / 16f)
    Box(
        modifier = Modifier
            .heightIn(max = 500.dp)
            .aspectRatio(aspect)
            .clip(AppShapes.card)
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).also { view ->
                    player.setVideoTextureView(view)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // Live preview of the share overlay so the watermark placement is
        // visible before sharing. Non-interactive.
        overlayBitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
        }
    }
}

/** Open the system share sheet for the exported `.mp4` file. */
internal fun shareVideo(context: Context, file: File) {
    // getUriForFile throws for a file outside the provider's configured paths. runCatching turns
    // that into a silent return with no share sheet.
    val uri = runCatching {
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
    }.getOrNull() ?: return
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "video/mp4"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The ClipData carries the URI, so the read grant reaches the app chosen in the chooser,
        // not just the chooser itself.
        clipData = ClipData.newRawUri(null, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(send, null).apply {
        // The grant flag is repeated on the chooser intent, so the read permission is granted
        // through it as well.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(chooser)
}

/** The video stream's width and height from its metadata, or null. */
internal fun videoPixelSize(file: File): Pair<Int, Int>? = runCatching {
    // use() releases the retriever. runCatching maps a failing setDataSource, for example on an
    // unreadable file, to null.
    MediaMetadataRetriever().use { retriever ->
        retriever.setDataSource(file.absolutePath)
        val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
        val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
        // Missing, non-numeric, zero or negative dimensions all yield null.
        if (width != null && height != null && width > 0 && height > 0) width to height else null
    }
}.getOrNull()
