/*
 * Packages every value a dismiss-method picker row needs as constructor fields, so the lazy list's
 * item content can be one object. Invoking it with an index looks up the method at that position.
 * It then forwards the method, every stored setting, the selection and try-it callbacks, and the
 * dialog-visibility states to dismissMethodPickerRowFor.
 */
package com.galveno.pushclock.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

/**
 * LazyList items() content: DismissMethodPicker calls it as `{ index -> content(this, index) }`.
 */
internal class DismissMethodPickerItemContent(
    private val items: List<com.galveno.pushclock.models.DismissMethod>,
    private val selectedId: String,
    private val compact: Boolean,
    private val onboarding: Boolean,
    private val horizontalPadding: Dp,
    private val repGoal: Int?,
    private val objectIds: List<String>,
    private val language: String,
    private val difficulty: String,
    private val prompt: String,
    private val randomPoolIds: List<String>,
    private val selectMethod: (com.galveno.pushclock.models.DismissMethod) -> Unit,
    private val onTryIt: (() -> Unit)?,
    private val tryItEnabled: Boolean,
    private val showGoalDialog: MutableState<Boolean>,
    private val showObjects: MutableState<Boolean>,
    private val showLanguage: MutableState<Boolean>,
    private val showDifficulty: MutableState<Boolean>,
    private val showPrompt: MutableState<Boolean>,
    private val showRandomPool: MutableState<Boolean>,
) {
    /**
     * The index must lie within items, since items[index] throws otherwise.
     */
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val method = items[index]
        // The MutableState flags are passed as the same objects, not as their current values. Any
        // write made through them therefore reaches the composable that created and observes them.
        dismissMethodPickerRowFor(
            selectedId = selectedId,
            compact = compact,
            onboarding = onboarding,
            horizontalPadding = horizontalPadding,
            repGoal = repGoal,
            objectIds = objectIds,
            language = language,
            difficulty = difficulty,
            prompt = prompt,
            randomPoolIds = randomPoolIds,
            selectMethod = selectMethod,
            onTryIt = onTryIt,
            tryItEnabled = tryItEnabled,
            showGoalDialog = showGoalDialog,
            showObjects = showObjects,
            showLanguage = showLanguage,
            showDifficulty = showDifficulty,
            showPrompt = showPrompt,
            showRandomPool = showRandomPool,
            method = method,
        )
    }
}
