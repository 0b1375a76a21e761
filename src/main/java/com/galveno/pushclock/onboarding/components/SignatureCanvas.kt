/*
 * A Compose signature pad for onboarding. Drag gestures on a Canvas build a smoothed in-progress
 * Path, and when a drag ends that path is copied into a state list of finished strokes. Both the
 * finished strokes and the in-progress path are redrawn whenever anything changes. A counter state
 * is bumped in every gesture handler and in Clear, and it is read inside the draw lambda so that
 * mutations to the non-observable Path still cause a redraw. The parent owns the signed/unsigned
 * flag: the pad reports changes through onSignatureChange and shows Clear only when hasSignature
 * is true.
 */
package com.galveno.pushclock.onboarding.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galveno.pushclock.i18n.tr
import com.galveno.pushclock.ui.theme.AppShapes
import com.galveno.pushclock.ui.theme.AppType
import com.galveno.pushclock.ui.theme.Spacing
import com.galveno.pushclock.ui.theme.cardSurface
import com.galveno.pushclock.ui.theme.pressable

/**
 * Hand-drawn signature pad used in onboarding. Strokes are captured as
 * Compose [Path]s and re-drawn with the theme's on-surface color via a
 * [Stroke]; the [onSignatureChange] callback fires with `true` on the first
 * drag movement while no signature is present, and with `false` when the
 * pad is cleared.
 */
@Composable
fun SignatureCanvas(
    goalTime: String,
    hasSignature: Boolean,
    onSignatureChange: (Boolean) -> Unit,
) {
    // Finished strokes, one Path per drag; being a snapshot state list, add and clear themselves
    // invalidate the Canvas.
    val paths = remember { mutableStateListOf<Path>() }
    // A single Path is reused for every drag and reset after each one; only copies of it ever
    // enter paths.
    val current = remember { Path() }
    // A dummy state that bumps on every pointer move so the Canvas re-draws
    // the in-progress path (Path mutation alone doesn't trigger a redraw).
    var dragTick by remember { mutableIntStateOf(0) }
    // The previous touch position, used as the control point of the next curve segment; it stays
    // Unspecified until the first drag starts.
    var lastPoint by remember { mutableStateOf(Offset.Unspecified) }
    // Remembered so the same Stroke object is reused across recompositions; the width of 6f is in
    // pixels, and the round caps and joins soften segment ends.
    val strokeStyle = remember { Stroke(width = 6f, cap = StrokeCap.Round, join = StrokeJoin.Round) }
    // Read during composition because MaterialTheme is composable; the draw lambda then uses the
    // captured color.
    val strokeColor = MaterialTheme.colorScheme.onSurface

    Column(
        modifier = Modifier.fillMaxSize().padding(top = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                tr("Sign to make it official"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Clearing empties both the finished strokes and the current path, bumps the tick so
            // the now-empty current path is redrawn, and reports false.
            if (hasSignature) {
                Text(
                    tr("Clear"),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.pressable(onClick = {
                        paths.clear()
                        current.reset()
                        dragTick++
                        onSignatureChange(false)
                    }).padding(Spacing.sm),
                )
            }
        }
        // The card has a fixed height, and clipping to the card shape cuts strokes off at its
        // rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .padding(top = 12.dp)
                .cardSurface()
                .clip(AppShapes.card),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // onDragEnd copies current into a fresh Path before resetting it, because
                        // resetting the shared path would otherwise erase the stored stroke.
                        // onDrag draws a quadratic curve using the last point as control and the
                        // midpoint as end. For example, with last (0,0) and new (10,20), the curve
                        // ends at (5,10). Using the midpoint as the end point smooths corners
                        // between moves.
                        detectDragGestures(
                            onDragStart = { offset ->
                                current.moveTo(offset.x, offset.y)
                                lastPoint = offset
                                dragTick++
                            },
                            onDragEnd = {
                                paths.add(Path().apply { addPath(current) })
                                current.reset()
                                dragTick++
                            },
                            onDrag = { change, _ ->
                                change.consume()
                                val pos = change.position
                                val mid = (lastPoint + pos) / 2f
                                current.quadraticTo(lastPoint.x, lastPoint.y, mid.x, mid.y)
                                lastPoint = pos
                                dragTick++
                                if (!hasSignature) onSignatureChange(true)
                            },
                        )
                    },
            ) {
                // Touch dragTick so a redraw is triggered on every move
                @Suppress("UNUSED_VARIABLE") val tick = dragTick
                // Finished strokes are drawn first, then the in-progress path on top.
                for (path in paths) drawPath(path = path, color = strokeColor, style = strokeStyle)
                drawPath(path = current, color = strokeColor, style = strokeStyle)
            }
        }
        // goalTime is inserted as given; this caption is not passed through tr.
        Text(
            "I will wake up at $goalTime",
            modifier = Modifier.padding(top = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = AppType.caption,
        )
    }
}
