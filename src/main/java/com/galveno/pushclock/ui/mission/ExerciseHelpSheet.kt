/*
 * Shows a near-full-height modal sheet that steps through an exercise kind's help steps. A
 * remembered step index picks the current step, sets the progress bar's fraction and decides what
 * the bottom button says and does. A video step plays a clip through LoopingVideo, which owns one
 * ExoPlayer per raw resource and releases it when that clip leaves the screen. A tips step shows a
 * fixed list of three translated tip rows. The close button dismisses the sheet from any step,
 * while the bottom button dismisses it only after the last step.
 */
package com.galveno.pushclock.ui.mission

import android.view.TextureView
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.i18n.trOrNull
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Radius
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.cardSurfaceColor
import com.galveno.pushclock.ui.theme.pressable

/**
 * Bottom sheet that walks through the kind's help steps one at a time: a video
 * step plays a looping, muted clip in a media3 ExoPlayer and a tips step shows
 * icon rows. The progress bar across the top tracks the current step.
 */
@Composable
fun ExerciseHelpSheet(kind: ExerciseKind, onDismiss: () -> Unit) {
    val haptics = LocalHapticFeedback.current
    val steps = kind.helpSteps
    // The index starts at 0 and is never checked against the list, so helpSteps must hold at least
    // one entry or steps[0] throws.
    var index by remember { mutableIntStateOf(0) }
    val current = steps[index]
    // Counting the current step as done means the bar is never empty: with three steps, index 0
    // gives 1/3 and index 2 gives 1.0, a full bar on the last step.
    val totalProgress = (index + 1).toFloat() / steps.size.toFloat()

    // skipPartiallyExpanded opens the sheet straight to its expanded state instead of stopping at
    // a half-height state first.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = AppTheme.current.background,
    ) {
        // The column fills 94% of the sheet's available height. The middle column's weight(1f)
        // then takes whatever space the header and button leave over.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .padding(bottom = 16.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Progress row + close button; closing dismisses the sheet
            // without stepping further.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // weight(1f) gives the bar all the row width left after the 32dp close button and
                // the 12dp gap.
                HelpProgressBar(progress = totalProgress, modifier = Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(cardSurfaceColor())
                        .pressable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = tr("Close"),
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }

            // This weighted column sits between the header and the button, so the button stays
            // pinned at the bottom whatever the content's height.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                when (current) {
                    is HelpStep.Video -> {
                        // The video's own weight(1f) lets it take the height left after the title
                        // block and both 20dp spacers, so a longer title makes the clip smaller.
                        LoopingVideo(
                            videoRes = current.videoRes,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .padding(horizontal = 48.dp),
                        )
                        Spacer(Modifier.height(20.dp))
                        // The subtitle can be null here, and TitleBlock then draws only the title.
                        TitleBlock(title = tr(current.title), subtitle = trOrNull(current.subtitle))
                        Spacer(Modifier.height(20.dp))
                    }
                    is HelpStep.Tips -> {
                        TitleBlock(title = tr(current.title), subtitle = trOrNull(current.subtitle))
                        Spacer(Modifier.height(24.dp))
                        // The tip rows come from TipsList itself, not from the step, so every tips
                        // step shows the same three rows under its own title.
                        TipsList()
                    }
                }
            }

            // The button gives long-press haptic feedback, then either advances or dismisses. With
            // two steps, the first press moves index from 0 to 1, and the second press calls
            // onDismiss while index stays at 1.
            Button(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .height(56.dp),
                shape = AppShapes.hero,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.onSurface,
                    contentColor = MaterialTheme.colorScheme.surface,
                ),
                onClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    if (index < steps.size - 1) index += 1 else onDismiss()
                },
            ) {
                // The label uses the same test as onClick, so "Done" shows exactly when the press
                // will dismiss. The English key is passed through tr.
                val nextLabel = if (index < steps.size - 1) "Next" else "Done"
                Text(tr(nextLabel), style = AppType.headline)
            }
        }
    }
}

/**
 * The raw resource id is turned into an android.resource URI for this app's package, so the clip
 * is read from the APK's raw resources.
 */
@Composable
private fun LoopingVideo(@androidx.annotation.RawRes videoRes: Int, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Recreate the player whenever the target video changes.
    key(videoRes) {
        // remember sits inside key(videoRes), so one player is built per clip. A different id
        // discards the old group, which releases its player, and a fresh player is built for the
        // new clip.
        val player = remember {
            // Decoder fallback lets ExoPlayer try another decoder when the preferred one fails to
            // initialise, instead of failing playback outright.
            ExoPlayer.Builder(context, DefaultRenderersFactory(context).setEnableDecoderFallback(true))
                .build().apply {
                    setMediaItem(MediaItem.fromUri("android.resource://${context.packageName}/$videoRes"))
                    // REPEAT_MODE_ONE loops the single media item. Volume 0 mutes it, and
                    // playWhenReady together with prepare() starts playback as soon as enough is
                    // buffered.
                    repeatMode = Player.REPEAT_MODE_ONE
                    volume = 0f
                    playWhenReady = true
                    prepare()
                }
        }
        // The Unit key makes this effect run once per key group. Its onDispose releases the player
        // whenever the group leaves composition, such as on sheet dismissal, a switch to a tips
        // step or a different clip.
        DisposableEffect(Unit) { onDispose { player.release() } }
        AndroidView(
            modifier = modifier,
            factory = { ctx ->
                // TextureView composites as a regular View, so ancestor
                // clips apply to the video.
                TextureView(ctx).apply {
                    // The factory runs once per view instance and binds the player's output to
                    // that TextureView. There is no update block, so recomposition does not rebind
                    // it.
                    player.setVideoTextureView(this)
                }
            },
        )
    }
}

@Composable
private fun TitleBlock(title: String, subtitle: String?) {
    // The title is always shown centred. The subtitle is drawn in a muted colour only when
    // present, 8dp below the title.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = AppType.title, textAlign = TextAlign.Center)
        if (subtitle != null) {
            Text(
                subtitle,
                style = AppType.headline,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun TipsList() {
    // The list is rebuilt on each recomposition so its colours follow the current AppTheme. The
    // texts are English keys that are translated when each row is drawn.
    val tips = listOf(
        Tip(Icons.Filled.Smartphone, "Make sure your whole body is fully in frame.", AppTheme.current.accent),
        Tip(Icons.Filled.Lightbulb, "Make sure the background is clear and well-lit.", AppTheme.current.goldBright),
        Tip(Icons.Filled.Checkroom, "Tuck in shirts and pants that are too baggy.", AppTheme.current.success),
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        tips.forEach { tip ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .cardSurface()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The icon tile uses the tip's colour at 15% alpha for its fill and at full
                // strength for the icon, tying each tile to its tip.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(AppShapes.nested(Radius.card, Spacing.xs))
                        .background(tip.color.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null contentDescription leaves the icon unannounced, since the tip text
                    // beside it carries the meaning.
                    Icon(
                        imageVector = tip.icon,
                        contentDescription = null,
                        tint = tip.color,
                        modifier = Modifier.size(24.dp),
                    )
                }
                // weight(1f) confines the text to the width after the 56dp tile and the 16dp gap,
                // so long tips wrap instead of pushing the row wider.
                Text(
                    tr(tip.text),
                    style = AppType.headline,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun HelpProgressBar(progress: Float, modifier: Modifier = Modifier) {
    // The bar animates between fractions instead of jumping when the index changes, for example
    // easing from 1/3 to 2/3.
    val animated = animateFloatAsState(targetValue = progress, label = "helpProgress")
    Box(
        modifier = modifier
            .height(6.dp)
            .clip(CircleShape)
            .background(AppTheme.current.elevatedFill),
        contentAlignment = Alignment.TopStart,
    ) {
        // coerceIn keeps the animated value within the 0..1 range that fillMaxWidth accepts.
        // Clipping the fill to a circle rounds its leading edge to match the track.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(animated.value.coerceIn(0f, 1f))
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.onSurface),
        )
    }
}
