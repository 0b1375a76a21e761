package com.galveno.pushclock.ui.components

import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TimePicker
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.viewinterop.AndroidView
import com.galveno.pushclock.R

/**
 * Wheel time picker (AM/PM + hour + minute). Renders the **native Android
 * [TimePicker] in spinner mode (12-hour, wheel columns)** inside an
 * [AndroidView]; the platform owns the gestures and the fling.
 *
 * The layout comes from [R.layout.widget_time_spinner], inflated with the host
 * context wrapped in an AppCompat theme: the dark theme when the current
 * surface color is dark, the light theme otherwise.
 *
 * [onTimeChange] receives the hour as reported by the platform picker
 * (24-hour) and the minute.
 *
 * No update callback is passed to [AndroidView]: the picker reads
 * [initialHour]/[initialMinute] once in the factory.
 */
@Composable
fun WheelTimePicker(
    initialHour: Int,
    initialMinute: Int,
    modifier: Modifier = Modifier,
    /**
     * Optional text size in sp for the number columns, which sets the height of
     * each wheel item. Applied in a callback
     * posted to the picker after it is created. `null` keeps the widget
     * default.
     */
    itemHeight: Float? = null,
    onTimeChange: (hour24: Int, minute: Int) -> Unit,
) {
    // Picks the dark or light AppCompat theme for the picker.
    val darkSheet = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // Without an update block, later values of initialHour, initialMinute, itemHeight and
    // onTimeChange are ignored, because the factory runs once and the listener keeps the first
    // lambda.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            val themed = ContextThemeWrapper(
                ctx,
                if (darkSheet) androidx.appcompat.R.style.Theme_AppCompat
                else androidx.appcompat.R.style.Theme_AppCompat_Light,
            )
            val picker = LayoutInflater.from(themed)
                .inflate(R.layout.widget_time_spinner, null) as TimePicker
            picker.setIs24HourView(false)
            picker.hour = initialHour
            picker.minute = initialMinute
            picker.setOnTimeChangedListener { _, hour, minute ->
                onTimeChange(hour, minute)
            }
            if (itemHeight != null) {
                // Sp scales with the user's font size, while NumberPicker.setTextSize expects
                // pixels. For example, 20sp at density 2 and font scale 1 gives 40px.
                val px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    itemHeight,
                    picker.resources.displayMetrics,
                )
                // Deferred so the size is applied once the picker is set up.
                picker.post { enlargeNumberPickers(picker, px) }
            }
            picker
        },
    )
}

/**
 * Sets the text size on every [NumberPicker] under [view], walking the whole
 * tree rather than hard-coding the column layout, and matching by class
 * instead of by the platform's internal ids.
 *
 * Each picker is re-laid out and redrawn so the new size is measured.
 */
private fun enlargeNumberPickers(view: View, textSizePx: Float) {
    // The walk stops at a NumberPicker and does not descend into its own children, so each column
    // is sized once.
    if (view is NumberPicker) {
        view.setTextSize(textSizePx)
        // Without a new layout and redraw, the column keeps its old measured height and clips the
        // larger text.
        view.requestLayout()
        view.invalidate()
        return
    }
    // Leaf views that are not NumberPickers are skipped. Recursion depth follows the depth of the
    // view tree.
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            enlargeNumberPickers(view.getChildAt(i), textSizePx)
        }
    }
}
