/*
 * Drops focus and hides the soft keyboard when the user taps the modified area or drags a nested
 * scroll. Both modifiers call one dismiss lambda that is remembered per focus manager and host
 * view, so it is rebuilt only when either of those changes.
 */
package com.galveno.pushclock.ui

import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView

/**
 * 点空白处收键盘 =「清焦点 + 收输入法」：
 *  - 先清 Compose 焦点（FocusManager.clearFocus）；
 *  - 若 View 树里仍有别的焦点 View，再清掉它（View.clearFocus），
 *    并通过 hideSoftInputFromWindow 收起软键盘。
 */
@Composable
fun rememberKeyboardDismisser(): () -> Unit {
    val focusManager = LocalFocusManager.current
    val view = LocalView.current
    return remember(focusManager, view) {
        {
            focusManager.clearFocus()
            val focused = view.findFocus()
            // The IME is hidden only when some View other than the Compose host still holds focus;
            // otherwise clearing Compose focus is all that happens.
            if (focused != null && focused != view) {
                focused.clearFocus()
                val imm = view.context.getSystemService(InputMethodManager::class.java)
                // If the service lookup returns null, the focus is still cleared but no hide
                // request is sent.
                imm?.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }
}

@Composable
fun Modifier.dismissKeyboardOnTap(): Modifier {
    val dismiss = rememberKeyboardDismisser()
    // Keying on dismiss keeps the same handler, and so the same running tap detector, across
    // recompositions.
    val handler = remember(dismiss) {
        PointerInputEventHandler {
            detectTapGestures(onTap = { dismiss() })
        }
    }
    return pointerInput(dismiss, handler)
}

@Composable
fun Modifier.dismissKeyboardOnScroll(): Modifier {
    val dismiss = rememberKeyboardDismisser()
    val connection = remember(dismiss) {
        object : NestedScrollConnection {
            // 用户拖动滚动时收键盘，本身不消费任何滚动量
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Scrolls from other sources, such as a fling, leave focus untouched.
                if (source == NestedScrollSource.UserInput) dismiss()
                return Offset.Zero
            }
        }
    }
    return nestedScroll(connection)
}
