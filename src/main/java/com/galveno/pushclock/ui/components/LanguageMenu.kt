/*
 * Shows the app's current language as a flag chip and lets the user pick another language from a
 * dropdown. The current language is read from AppCompat's application locales. A selection closes
 * the menu, then a coroutine saves the tag to the app preferences and applies it.
 */
package com.galveno.pushclock.ui.components

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galveno.pushclock.R
import com.galveno.pushclock.ui.rememberContainer
import com.galveno.pushclock.ui.screens.settings.LANGUAGE_OPTIONS
import com.galveno.pushclock.ui.screens.settings.applyLanguage
import com.galveno.pushclock.ui.theme.AppTheme
import com.galveno.pushclock.ui.theme.pressable

import kotlinx.coroutines.launch

/**
 * 语言切换下拉菜单。仅显示国旗 + 下拉箭头。
 * 点击下拉出现该 app 实际有的语言列表。
 */
@Composable
fun LanguageMenu(modifier: Modifier = Modifier) {
    // Options with an empty tag are dropped, so only real language tags appear in the list. The
    // list is built once per composition lifetime.
    val languages = remember { LANGUAGE_OPTIONS.filter { it.tag.isNotEmpty() } }
    val container = rememberContainer()
    val appPrefs = container.appPrefs
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    // Keyed on open, so the locale is read again each time the menu opens or closes. Only the
    // first locale tag is used, cut to two characters: "zh-CN,en" gives "zh". An empty locale list
    // gives "", which matches no option.
    val current = remember(open) {
        AppCompatDelegate.getApplicationLocales().toLanguageTags()
            .split(",").firstOrNull()?.take(2).orEmpty()
    }
    // This is an exact match against the two-letter code, so an option whose tag is longer than
    // two characters never matches.
    val currentOption = languages.firstOrNull { it.tag == current }
    // When no option matches, the chip falls back to the US flag.
    val flag = currentOption?.flag ?: "🇺🇸"

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Surface(
            shape = CircleShape,
            color = AppTheme.current.surface
        ) {
            // Tapping anywhere in the chip, whether on the flag or the arrow, opens the menu.
            Row(
                Modifier
                    .pressable(onClick = { open = true })
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = flag, fontSize = 20.sp)
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    contentDescription = stringResource(R.string.a11y_language),
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // The menu sits in the same Box as the chip, so it drops down from the chip.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            languages.forEach { option ->
                DropdownMenuItem(
                    text = { Text("${option.flag}  ${option.displayName}") },
                    onClick = {
                        open = false
                        scope.launch {
                            // The tag is saved to preferences before it is applied.
                            appPrefs.setLanguage(option.tag)
                            applyLanguage(option.tag)
                        }
                    },
                    trailingIcon = {
                        if (option.tag == current) Icon(Icons.Filled.Check, null)
                    }
                )
            }
        }
    }
}
