/*
 * Renders the onboarding alarm-sound chooser, where a tab toggle switches between bundled sounds
 * grouped by category and a Music list of imported songs. The composable keeps only the current
 * tab itself. Selection, preview play/pause and song deletion go up through callbacks, and the
 * caller passes back `selected` and `playingSound` to drive the highlights. Each sound row asks a
 * shared duration store to measure its clip and shows the length once it is cached.
 */
package com.galveno.pushclock.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galveno.pushclock.audio.SoundDurationStore
import com.galveno.pushclock.audio.formatSoundDuration
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.AlarmSoundCatalog
import com.galveno.pushclock.models.SoundCategory
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.rememberSoundDurationStore
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Radius
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.pressable

/**
 * Upper bound on sounds shown per category; `take` returns fewer when a category has fewer.
 */
private const val PicksPerCategory = 4

/**
 * Read from the theme on every access, and it can only be read during composition because the
 * getter is composable.
 */
private val SelectedGreen: Color
    @Composable get() = AppTheme.current.success

/**
 * Sound library for the onboarding Sound screen, with a Sounds/Music tab.
 *
 * Every bundled sound category except My Sounds is shown, limited to its
 * first [PicksPerCategory] sounds, with Viral placed right after Basic.
 * Section headers are non-interactive.
 */
@Composable
public fun OnboardingSoundPicker(
    selected: AlarmSound,
    playingSound: AlarmSound?,
    onSelect: (AlarmSound) -> Unit,
    onTogglePlay: (AlarmSound) -> Unit,
    onStopPreview: () -> Unit,
    onDeleteSong: (id: String) -> Unit,
    modifier: Modifier = Modifier,
    durationStore: SoundDurationStore = rememberSoundDurationStore(),
) {
    // Lifecycle-aware list of imported sounds, used both to choose the opening tab and as the
    // Music tab's content.
    val customSounds by rememberContainer().customSoundStore.sounds
        .collectAsStateWithLifecycle()
    // Open on the Music tab when the current pick is an imported song, so
    // the selection is immediately visible.
    val initialTab = if (selected.customId != null &&
        customSounds.firstOrNull { it.id == selected.customId }?.isSong == true) {
        SoundPickerTab.MUSIC
    } else {
        SoundPickerTab.SOUNDS
    }
    // Remembered without keys, so `initialTab` applies only on first composition; a later change
    // to `selected` does not switch tabs.
    var tab by remember { mutableStateOf(initialTab) }
    // Built once for this composable's lifetime, since `remember` has no keys; catalog changes
    // after that are not picked up.
    val sections = remember {
        // Keeps enum order while dropping My Sounds and any category with no bundled sounds.
        val cats = SoundCategory.entries
            .filter { it != SoundCategory.MY_SOUNDS && AlarmSoundCatalog.byCategory(it).isNotEmpty() }
            .toMutableList()
        // Viral is removed before Basic's index is looked up, so the index refers to the shortened
        // list. For example, [VIRAL, BASIC, NATURE] becomes [BASIC, NATURE], then Viral is
        // inserted at index 1 to give [BASIC, VIRAL, NATURE]. If Basic is absent, Viral goes to
        // the front.
        cats.indexOf(SoundCategory.VIRAL).takeIf { it >= 0 }?.let { viralIndex ->
            val viral = cats.removeAt(viralIndex)
            val basicIndex = cats.indexOf(SoundCategory.BASIC)
            cats.add(if (basicIndex >= 0) basicIndex + 1 else 0, viral)
        }
        // Pairs each category with at most its first four catalog sounds.
        cats.map { it to AlarmSoundCatalog.byCategory(it).take(PicksPerCategory) }
    }
    Column(modifier = modifier.fillMaxSize()) {
        // Stops any preview before switching, so a sound started from the list being hidden does
        // not keep playing without its pause button on screen.
        SoundPickerTabToggle(tab, {
            onStopPreview()
            tab = it
        }, horizontalPadding = 0.dp)
        when (tab) {
            SoundPickerTab.SOUNDS -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Headers use an "hdr_" prefixed key and rows use the sound's rawValue, so each
                // row's state, including its duration prefetch effect, follows its sound rather
                // than its position.
                for ((cat, sounds) in sections) {
                    item(key = "hdr_${cat.name}") { CategoryHeader(cat) }
                    items(sounds.size, key = { sounds[it].rawValue }) { idx ->
                        val sound = sounds[idx]
                        // Selection and playing state come from equality with the caller's values,
                        // and the accent comes from the row's category tint.
                        OnboardingSoundRow(
                            sound = sound,
                            accent = cat.tint.color,
                            selected = sound == selected,
                            playing = sound == playingSound,
                            durationStore = durationStore,
                            onSelect = { onSelect(sound) },
                            onTogglePlay = { onTogglePlay(sound) },
                        )
                    }
                }
            }
            // The Music tab reuses the shared song picker with the collected custom sounds;
            // `onTogglePlay` is not passed to it.
            SoundPickerTab.MUSIC -> MusicSoundPicker(
                selected = selected,
                customSounds = customSounds,
                onSelect = onSelect,
                onDeleteSong = onDeleteSong,
                horizontalPadding = 0.dp,
            )
        }
    }
}

/**
 * Non-clickable section label. The icon has no content description because the text beside it
 * already names the category.
 */
@Composable
private fun CategoryHeader(category: SoundCategory) {
    Row(
        modifier = Modifier.padding(start = 4.dp, top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(category.icon, contentDescription = null,
            modifier = Modifier.size(12.dp), tint = category.tint.color)
        Text(
            text = tr(category.displayName).uppercase(),
            style = AppType.label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.6.sp,
        )
    }
}

/**
 * The whole card selects the sound, while the inner play box has its own press handler that only
 * toggles the preview.
 */
@Composable
private fun OnboardingSoundRow(
    sound: AlarmSound,
    accent: Color,
    selected: Boolean,
    playing: Boolean,
    durationStore: SoundDurationStore,
    onSelect: () -> Unit,
    onTogglePlay: () -> Unit,
) {
    val context = LocalContext.current
    // Measure the clip's length in the background so the row can show it.
    LaunchedEffect(sound.rawValue) { durationStore.prefetch(context, sound, emptyList()) }
    // Null until the store has a measurement, and in that case the duration text is left out of
    // the row.
    val duration: Long? = durationStore.cachedDuration(sound)
    // The border is always applied with a 2dp width and only its colour depends on selection.
    val borderColor = if (selected) SelectedGreen else Color.Transparent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressable(onClick = onSelect)
            .cardSurface()
            .border(width = 2.dp, color = borderColor, shape = AppShapes.card)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Play/pause button, tinted with the category accent at 16% alpha and clipped to a corner
        // radius nested inside the card's.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(AppShapes.nested(Radius.card, Spacing.xs))
                .background(accent.copy(alpha = 0.16f))
                .pressable(onClick = onTogglePlay),
            contentAlignment = Alignment.Center,
        ) {
            // Both the glyph and its accessibility label follow `playing`.
            Icon(
                imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (playing) "Pause" else "Play",
                modifier = Modifier.size(20.dp),
                tint = accent,
            )
        }
        // `weight(1f)` gives the name all leftover width, so a long name ellipsizes and the
        // duration and selection circle stay visible.
        Text(
            text = tr(sound.displayName),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium,
            style = AppType.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        duration?.let {
            // Monospace keeps digit widths equal across rows.
            Text(
                text = formatSoundDuration(it),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = AppType.subtext,
                fontFamily = FontFamily.Monospace,
            )
        }
        SelectionCircle(selected = selected)
    }
}

/**
 * Draws a solid green disc with a white check when selected, and otherwise an outlined ring.
 * `clip` comes before the fill so the green background is circular.
 */
@Composable
private fun SelectionCircle(selected: Boolean) {
    val fillModifier =
        if (selected) Modifier.background(SelectedGreen)
        else Modifier.border(width = 2.dp, color = MaterialTheme.colorScheme.outline, shape = CircleShape)
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(CircleShape)
            .then(fillModifier),
        contentAlignment = Alignment.Center,
    ) {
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
