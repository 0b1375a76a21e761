/*
 * Builds the alarm-sound picker as one vertical lazy list: a card for the current choice, a
 * horizontal row of category filters, then a header and sound rows for each visible category. The
 * only local state is the chosen filter category. Every pick, play/pause toggle, add and delete is
 * passed up through callbacks, so the caller owns the selected and playing sounds and the
 * custom-sound list. Rows match sounds by their raw value, both for selection highlighting and as
 * lazy-list keys. Each row asks the shared duration store to prefetch its track length and shows
 * whatever length is already cached.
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.audio.SoundDurationStore
import com.galveno.pushclock.audio.formatSoundDuration
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.AlarmSound
import com.galveno.pushclock.models.AlarmSoundCatalog
import com.galveno.pushclock.models.CustomSound
import com.galveno.pushclock.models.SoundCategory
import com.galveno.pushclock.ui.Haptics
import com.galveno.pushclock.ui.rememberSoundDurationStore
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Radius
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.pressable

/** The "selected" tint — the theme's success green. */
private val selectedGreen: Color
    /**
     * A composable getter, so the colour is read from the current theme at every use and can only
     * be read inside composition.
     */
    @Composable get() = AppTheme.current.success
/**
 * The browsable sound list — a "Selected" hero card, category filter pills, and the
 * per-category rows with track durations.
 *
 * @param includeCustom render the "My Sounds" category (with the Add Custom row).
 */
@Composable
fun SoundBrowser(
    selected: AlarmSound,
    playingSound: AlarmSound?,
    onSelect: (AlarmSound) -> Unit,
    onTogglePlay: (AlarmSound) -> Unit,
    modifier: Modifier = Modifier,
    includeCustom: Boolean = false,
    horizontalPadding: Dp = 16.dp,
    customSounds: List<CustomSound> = emptyList(),
    durationStore: SoundDurationStore = rememberSoundDurationStore(),
    onAddCustom: () -> Unit = {},
    onDeleteCustom: (String) -> Unit = {},
    /** Bottom inset below the last row. */
    bottomContentPadding: Dp = 12.dp,
) {
    // Null means the "All" filter. The value is remembered across recompositions but starts at
    // null again whenever the browser re-enters composition.
    var category by remember { mutableStateOf<SoundCategory?>(null) }
    // Recomputed only when includeCustom changes. It keeps catalog categories that have at least
    // one catalog sound, in enum order, and always drops MY_SOUNDS at this step. MY_SOUNDS is then
    // appended last, and only when custom sounds are included.
    val sections = remember(includeCustom) {
        SoundCategory.entries
            .filter { it != SoundCategory.MY_SOUNDS && AlarmSoundCatalog.byCategory(it).isNotEmpty() }
            .toMutableList()
            .apply { if (includeCustom) add(SoundCategory.MY_SOUNDS) }
    }
    // With a filter chosen, only that one category is listed. For example, tapping a category pill
    // makes shown a one-element list, while null shows every entry of sections in order.
    val shown = category?.let { listOf(it) } ?: sections

    // Every entry gets a string key ("selected", "pills", "hdr_…", "add_custom", or a sound's raw
    // value), so item state follows content when the filter changes.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 12.dp, bottom = bottomContentPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Selected hero card.
        item(key = "selected") {
            // The header passes sub = null, so it shows no tagline.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionHeader(
                    icon = Icons.Filled.CheckCircle, tint = selectedGreen,
                    title = tr("Selected"), sub = null, horizontalPadding = horizontalPadding,
                )
                Box(Modifier.padding(horizontal = horizontalPadding)) {
                    // The label comes from labelFor, so a selected custom sound shows its own name
                    // rather than the catalog display name.
                    SelectedSoundCard(selected, labelFor(customSounds, selected))
                }
            }
        }

        // Category filter pills.
        item(key = "pills") {
            // A horizontal list nested in the vertical one. This works because the two scroll on
            // different axes.
            LazyRow(
                contentPadding = PaddingValues(horizontal = horizontalPadding),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item {
                    // Shown as selected only while no category filter is set. Tapping it clears
                    // any filter.
                    FilterPill(
                        title = tr("All"), icon = null, color = MaterialTheme.colorScheme.onSurface,
                        // The "All" pill is filled with onSurface, so its selected label uses surface.
                        selected = category == null, selectedTextColor = MaterialTheme.colorScheme.surface,
                        onClick = { category = null },
                    )
                }
                // Built from sections, so a MY_SOUNDS pill appears only when includeCustom is
                // true. Tapping the active pill again toggles back to "All".
                items(sections, key = { it.name }) { c ->
                    FilterPill(
                        title = tr(c.displayName), icon = c.icon, color = c.tint.color,
                        selected = category == c,
                        onClick = { category = if (category == c) null else c },
                    )
                }
            }
        }

        // Rows, grouped by category.
        for (sec in shown) {
            // The "hdr_" prefix keeps header keys apart from the fixed keys and the sound rows'
            // raw-value keys.
            item(key = "hdr_${sec.name}") {
                SectionHeader(
                    icon = sec.icon, tint = sec.tint.color, title = tr(sec.displayName),
                    sub = tr(sec.tagline), horizontalPadding = horizontalPadding,
                )
            }
            // The includeCustom check is separate from the filter, so the Add row stays out even
            // if category still holds MY_SOUNDS after includeCustom turns false.
            if (sec == SoundCategory.MY_SOUNDS && includeCustom) {
                item(key = "add_custom") {
                    Box(Modifier.padding(horizontal = horizontalPadding)) {
                        AddCustomRow(onAddCustom)
                    }
                }
            }
            // Evaluated while the list is being built, so a change to customSounds rebuilds the My
            // Sounds rows on the next recomposition.
            val sounds = soundsIn(customSounds, sec)
            items(sounds, key = { it.rawValue }) { sound ->
                Row(Modifier.padding(horizontal = horizontalPadding)) {
                    // Selection and playback are compared by raw value, not object identity. A
                    // delete handler is passed only for MY_SOUNDS rows whose customId is non-null,
                    // and that null check is what the !! below relies on.
                    BrowseSoundRow(
                        sound = sound,
                        label = labelFor(customSounds, sound),
                        accent = sec.tint.color,
                        selected = sound.rawValue == selected.rawValue,
                        playing = sound.rawValue == playingSound?.rawValue,
                        durationStore = durationStore,
                        customSounds = customSounds,
                        onSelect = { onSelect(sound) },
                        onTogglePlay = { onTogglePlay(sound) },
                        onDelete = if (sec == SoundCategory.MY_SOUNDS && sound.customId != null)
                            ({ onDeleteCustom(sound.customId!!) }) else null,
                    )
                }
            }
        }
    }
}

/** The picker's rows for a category — custom recordings for "My Sounds", catalog otherwise. */
private fun soundsIn(customSounds: List<CustomSound>, category: SoundCategory): List<AlarmSound> =
    if (category == SoundCategory.MY_SOUNDS) {
        // Songs are left out of the custom list.
        customSounds.filterNot { it.isSong }.map { AlarmSound.custom(it.id) }
    } else AlarmSoundCatalog.byCategory(category)

/** A custom sound's own name, otherwise the localised catalog name. */
@Composable
private fun labelFor(customSounds: List<CustomSound>, sound: AlarmSound): String =
    sound.customId?.let { id -> customSounds.firstOrNull { it.id == id }?.name } ?: tr(sound.displayName)

// The "Selected" hero card.
@Composable
private fun SelectedSoundCard(sound: AlarmSound, label: String) {
    // The tile colour and the caption below both come from the sound's category as reported by the
    // catalog, not from the section it was picked in.
    val tint = AlarmSoundCatalog.categoryOf(sound).tint.color
    Row(
        Modifier
            .fillMaxWidth()
            .cardSurface()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A 44dp tile, clipped to a corner shape nested inside the card radius by the xs spacing.
        Box(
            Modifier
                .size(44.dp)
                .clip(AppShapes.nested(Radius.card, Spacing.xs))
                .background(tint),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Filled.VolumeUp, null, Modifier.size(22.dp), tint = Color.White)
        }
        Column(Modifier.weight(1f)) {
            Text(label, style = AppType.headline, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                tr(AlarmSoundCatalog.categoryOf(sound).displayName), style = AppType.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1,
            )
        }
        // Always shown here, because this card only ever displays the current selection.
        Icon(Icons.Filled.CheckCircle, null, Modifier.size(24.dp), tint = selectedGreen)
    }
}

// A category/section-header label with an optional tagline, accent-tinted.
@Composable
private fun SectionHeader(icon: ImageVector, tint: Color, title: String, sub: String?, horizontalPadding: Dp) {
    // Shared by the Selected card header and each category header, with the same horizontal inset
    // the rows use.
    Row(
        Modifier.padding(horizontal = horizontalPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, null, Modifier.size(15.dp), tint = tint)
        Text(title, style = AppType.subtext.copy(fontWeight = FontWeight.SemiBold))
        // The Selected header passes null, so it shows its title alone.
        if (sub != null) {
            Text(sub, style = AppType.subtext, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
    }
}

// A category filter pill — selected = coloured fill, idle = tinted fill with a hairline border.
@Composable
private fun FilterPill(
    title: String,
    icon: ImageVector?,
    color: Color,
    selected: Boolean,
    // What a SELECTED pill's text takes; white over a coloured fill by default.
    selectedTextColor: Color = Color.White,
    onClick: () -> Unit,
) {
    // A selected pill draws its fill in the accent and its text in selectedTextColor. An idle pill
    // draws text and icon in the accent itself. For "All", the fill is onSurface and the text is
    // surface.
    val fg = if (selected) selectedTextColor else color
    // The idle pill gets a 12%-alpha fill plus a 25%-alpha hairline border. The selected pill uses
    // the solid colour with no border.
    Row(
        Modifier
            .clip(CircleShape)
            .background(if (selected) color else color.copy(alpha = 0.12f))
            .then(if (selected) Modifier else Modifier.border(1.dp, color.copy(alpha = 0.25f), CircleShape))
            .pressable(onClick = onClick)
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The "All" pill passes a null icon, so it shows text only.
        if (icon != null) Icon(icon, null, Modifier.size(14.dp), tint = fg)
        Text(title, style = AppType.subtext.copy(fontWeight = FontWeight.SemiBold), color = fg)
    }
}

/**
 * Draws one sound row. Tapping the row selects the sound, the leading tile toggles playback, the
 * optional bin deletes, and a trailing circle marks selection. It also starts a duration prefetch
 * and shows the cached length once known.
 */
@Composable
private fun BrowseSoundRow(
    sound: AlarmSound,
    label: String,
    accent: Color,
    selected: Boolean,
    playing: Boolean,
    durationStore: SoundDurationStore,
    customSounds: List<CustomSound>,
    onSelect: () -> Unit,
    onTogglePlay: () -> Unit,
    onDelete: (() -> Unit)?,
) {
    // Captured here so the prefetch effect can pass it to the duration store.
    val context = LocalContext.current
    // Keyed on the raw value rather than the AlarmSound instance.
    LaunchedEffect(sound.rawValue) { durationStore.prefetch(context, sound, customSounds) }
    // Reads only what the store has cached so far. While this is null, no duration text is drawn.
    val duration = durationStore.cachedDuration(sound)

    // The whole row selects; the play button has its own handler (a child Box owns its tap).
    val rowBg = AppShapes.card
    // pressable comes before cardSurface, so the whole card area is the tap target. The 2dp border
    // is always present but transparent when unselected, so selecting a row does not shift its
    // layout. An already-selected row gives a tap haptic instead of a select haptic.
    Row(
        Modifier
            .fillMaxWidth()
            .pressable(haptic = if (selected) Haptics.tap else Haptics.select, onClick = onSelect)
            .cardSurface()
            .border(2.dp, if (selected) selectedGreen else Color.Transparent, rowBg)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Play / pause.
        Box(
            Modifier
                .size(44.dp)
                .clip(AppShapes.nested(Radius.card, Spacing.xs))
                .background(accent.copy(alpha = 0.16f))
                .pressable(haptic = Haptics.toggle(!playing), onClick = onTogglePlay),
            contentAlignment = Alignment.Center,
        ) {
            // The play tile has its own pressable, so tapping it toggles playback without
            // selecting the row. The haptic is keyed on the state being entered (!playing).
            Icon(
                if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (playing) "Pause" else "Play",
                Modifier.size(20.dp), tint = accent,
            )
        }

        // A weight of 1f lets the label take all remaining width, pushing the duration, delete
        // button and circle to the end. Long names are cut with an ellipsis.
        Text(
            label, style = AppType.body, fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Monospace keeps digits the same width, so durations line up from row to row.
        if (duration != null) {
            Text(
                formatSoundDuration(duration), style = AppType.subtext,
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = FontFamily.Monospace,
            )
        }
        // Present only for deletable custom sounds. Its tap goes to onDelete with a warning
        // haptic, not to row selection.
        if (onDelete != null) {
            Box(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .pressable(haptic = Haptics.warning, onClick = onDelete),
                contentAlignment = Alignment.Center,
            ) {
                val del = tr("Delete")
                Icon(Icons.Filled.Delete, del, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
            }
        }
        // The trailing selection marker mirrors the green border above.
        SelectionCircle(selected)
    }
}

/**
 * Selected means a filled green circle with a white check. Unselected means an empty circle with
 * an outline-coloured 2dp border.
 */
@Composable
private fun SelectionCircle(selected: Boolean) {
    Box(
        Modifier
            .size(24.dp)
            .clip(CircleShape)
            .then(
                if (selected) Modifier.background(selectedGreen)
                else Modifier.border(2.dp, MaterialTheme.colorScheme.outline, CircleShape)
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The check mark is drawn only in the filled state.
        if (selected) Icon(Icons.Filled.Check, null, Modifier.size(14.dp), tint = Color.White)
    }
}

/**
 * Draws the entry row at the top of the My Sounds section, laid out like the Selected card. Its
 * whole surface calls onClick.
 */
@Composable
private fun AddCustomRow(onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .pressable(onClick = onClick)
            .cardSurface()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Uses the MY_SOUNDS category tint, so the tile matches that section's header and filter
        // pill.
        Box(
            Modifier
                .size(44.dp)
                .clip(AppShapes.nested(Radius.card, Spacing.xs))
                .background(SoundCategory.MY_SOUNDS.tint.color),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Add, null, Modifier.size(22.dp), tint = Color.White)
        }
        Column(Modifier.weight(1f)) {
            // Headline and caption text are both passed through tr, like the other visible labels.
            Text(tr("Add Custom Sound"), style = AppType.headline)
            Text(tr("Record, or import from Files"), style = AppType.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
