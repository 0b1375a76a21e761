package com.galveno.pushclock.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.galveno.pushclock.models.MissionConfig

/**
 * Reads missions and onMove through State so every drag step uses the latest list and callback,
 * not stale captures.
 */
internal class AlarmDragModifierHandler(
    private val mission: MissionConfig,
    private val draggingId: MutableState<String?>,
    private val dragOffset: MutableFloatState,
    private val missionsRef: State<List<MissionConfig>>,
    private val rowHeightPx: MutableFloatState,
    private val onMoveRef: State<(Int, Int) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Dragging starts only after a long press. Each step re-finds the row by id, since onMove
        // reorders the list mid-drag; nothing moves while row height is zero.
        detectDragGesturesAfterLongPress(
            onDragStart = {
                draggingId.value = mission.id
                dragOffset.floatValue = 0f
            },
            onDragEnd = {
                draggingId.value = null
                dragOffset.floatValue = 0f
            },
            onDragCancel = {
                draggingId.value = null
                dragOffset.floatValue = 0f
            },
            onDrag = { change: PointerInputChange, dragAmount: Offset ->
                change.consume()
                dragOffset.floatValue = dragOffset.floatValue + dragAmount.y
                val list = missionsRef.value
                val idx = list.indexOfFirst { it.id == draggingId.value }
                val rowH = rowHeightPx.floatValue
                if (idx >= 0 && rowH > 0f) {
                    // Swap with a neighbour once dragged past half a row, keeping the remaining offset
                    if (dragOffset.floatValue > rowH / 2f && idx < list.lastIndex) {
                        onMoveRef.value.invoke(idx, idx + 1)
                        // Keeps the leftover offset so the row stays under the finger: rowH 100,
                        // offset 70 becomes -30.
                        dragOffset.floatValue -= rowH
                    } else if (
                        dragOffset.floatValue < -rowH / 2f &&
                        idx > 0
                    ) {
                        onMoveRef.value.invoke(idx, idx - 1)
                        // Mirror of the downward case: offset -70 with rowH 100 becomes 30.
                        dragOffset.floatValue += rowH
                    }
                }
            },
        )
    }
}
