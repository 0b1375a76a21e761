/*
 * Shows a bottom sheet for choosing the launcher icon. It reads the current option once into
 * remembered state and lays out every AppIconOption entry in rows of three, each drawn by
 * IconCell. IconCell draws the preview, the selection border, a lock or check badge, and the
 * streak needed to unlock the icon. Tapping a different unlocked option updates the local state
 * first and then calls AppIconOption.apply. Locked cells pass enabled = false to pressable.
 */
package com.galveno.pushclock.ui.screens.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.models.AppIconOption
import com.galveno.pushclock.ui.Haptics
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.pressable

/**
 * One shape is used for both clip and border, so the outline follows the clipped corners exactly.
 */
private val IconShape = RoundedCornerShape(18.dp)

/** The launcher icons of [AppIconOption]; the current one is marked, and an icon whose streak isn't
 *  reached yet (Gold, 30 days) is locked. Picking one switches the launcher alias. */
@Composable
fun AppIconPickerSheet(currentStreak: Int, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The value is read only at first composition. After that, the sheet updates it itself on
    // selection, so the check mark moves without reading the current icon again.
    val current = remember { mutableStateOf(AppIconOption.current(context)) }

    // With skipPartiallyExpanded = true, the sheet opens fully expanded instead of stopping at
    // half height. onDismiss is passed positionally as the dismiss request.
    ModalBottomSheet(onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = Spacing.screenMargin)
                .padding(bottom = Spacing.xl),
            verticalArrangement = Arrangement.spacedBy(Spacing.xl),
        ) {
            Text(tr("App Icon"), style = AppType.title)
            // chunked(3) splits, for example, 7 entries into rows of 3, 3 and 1. The last row then
            // gets 2 spacer boxes further down.
            for (row in AppIconOption.entries.chunked(3)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { option ->
                        val unlocked = option.isUnlocked(currentStreak)
                        IconCell(
                            option = option,
                            isSelected = option == current.value,
                            unlocked = unlocked,
                            onSelect = {
                                if (option != current.value) {
                                    // The guard skips reapplying the icon that is already current.
                                    // Setting the state before apply marks the new cell on the
                                    // next recomposition.
                                    current.value = option
                                    AppIconOption.apply(context, option)
                                }
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Empty cells keep the last row's icons the same width as the others.
                    repeat(3 - row.size) { Box(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * Draws one grid cell as a square preview with a name below it, plus the required streak when
 * locked; tapping is disabled unless unlocked.
 */
@Composable
private fun IconCell(
    option: AppIconOption,
    isSelected: Boolean,
    unlocked: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The primary color is read once because both the selected border and the check badge use it.
    val primary = MaterialTheme.colorScheme.primary
    Column(
        modifier = modifier.pressable(enabled = unlocked, haptic = Haptics.select, onClick = onSelect),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // aspectRatio(1f) makes the preview square at whatever width the row's weight gives the
        // cell. The border is 3dp in primary when selected and 1dp in outlineVariant otherwise.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(IconShape)
                .border(if (isSelected) 3.dp else 1.dp, if (isSelected) primary else MaterialTheme.colorScheme.outlineVariant, IconShape),
            contentAlignment = Alignment.Center,
        ) {
            // A locked preview is drawn at 40% alpha so the white lock icon over it stands out.
            Image(
                painter = painterResource(option.previewRes),
                contentDescription = tr(option.displayName),
                modifier = Modifier.fillMaxSize().alpha(if (unlocked) 1f else 0.4f),
            )
            // The lock takes precedence, so a selected option that is locked shows the lock and no
            // check mark.
            if (!unlocked) {
                Icon(Icons.Filled.Lock, contentDescription = tr("Locked"), tint = Color.White, modifier = Modifier.size(28.dp))
            } else if (isSelected) {
                // The check sits in the top-end corner, inset by Spacing.xs from the rounded edge.
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = primary,
                    modifier = Modifier.align(Alignment.TopEnd).padding(Spacing.xs).size(22.dp),
                )
            }
        }
        // The selected option's name uses onSurface and semibold; the others use onSurfaceVariant
        // and normal weight.
        Text(
            text = tr(option.displayName),
            color = if (isSelected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            style = AppType.caption,
        )
        // This line appears only under locked icons. A null requiredStreak is formatted as 0.
        if (!unlocked) {
            Text(
                text = tr("%lld day streak").format(option.requiredStreak ?: 0),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = AppType.label,
            )
        }
    }
}
