/*
 * Checks tr lookups and the formatted string resources in every language offered in
 * LANGUAGE_OPTIONS. The test reads the private L10N map, from English key text to string resource
 * id, by reflection. localized builds a context whose configuration carries one language tag, so
 * each lookup runs as if the app were in that language.
 */
package com.galveno.pushclock.i18n

import android.content.Context
import android.content.res.Configuration
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galveno.pushclock.ui.screens.settings.LANGUAGE_OPTIONS
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class L10nTest {
    @get:Rule
    val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Suppress("UNCHECKED_CAST")
    private val map = Class.forName("com.galveno.pushclock.i18n.L10nKt").getDeclaredField("L10N")
        .apply { isAccessible = true }.get(null) as Map<String, Int>

    /**
     * Options with an empty tag are dropped.
     */
    private val languages = LANGUAGE_OPTIONS.map { it.tag }.filter { it.isNotEmpty() }

    private fun localized(tag: String) = context.createConfigurationContext(
        Configuration(context.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) },
    )

    /**
     * tr gives each key's text in the configuration's language (English under en, Spanish under es, and a text of
     * its own in every offered language, pt-BR and zh-Hans included) and the key itself for unknown text.
     */
    @Test
    fun trResolvesTheLanguageAndFallsBackToEnglish() {
        // Keys without a % must come back as themselves in English, both from the default context
        // and from an en context. Keys with placeholders are skipped here.
        val wrong = map.keys.filter { '%' !in it && (context.tr(it) != it || tr(localized("en"), it) != it) }
        assertEquals(emptyList<String>(), wrong)
        assertEquals("¿Sigues pulsando el botón de posponer?", tr(localized("es"), "Still hitting the snooze button?"))
        // Reports any language whose Settings text is still the English key.
        assertEquals(emptyList<String>(), languages.filter { it != "en" && tr(localized(it), "Settings") == "Settings" })
        assertEquals("Not a key", tr(localized("es"), "Not a key"))
        compose.setContent {
            Text("Still hitting the snooze button?".tr())
            Text(tr("Not a key either"))
        }
        compose.onNodeWithText("Still hitting the snooze button?").assertExists()
        compose.onNodeWithText("Not a key either").assertExists()
    }

    /** Each string callers format takes the values its English key promises (%lld: a number, %@: text) and shows them all, in every language. */
    @Test
    fun formattedStringsFormatTheirValues() {
        // Captures an optional position and the type. For example, %2$@ gives position 2 and type
        // @.
        val placeholder = Regex("%(?:(\\d+)\\$)?(lld|ld|d|@|s)")
        val faults = languages.map(::localized).flatMap { localized -> map.mapNotNull { (key, id) ->
            val specs = placeholder.findAll(key).toList()
            if (specs.isEmpty()) return@mapNotNull null
            // Positional specs use position − 1 and the others their order. For example, %lld then
            // %@ give the arguments 40 and "v1".
            val args = specs.mapIndexed { i, m -> (m.groupValues[1].toIntOrNull()?.minus(1) ?: i) to m.groupValues[2] }
                .distinctBy { it.first }.sortedBy { it.first }
                .map { (i, type) -> if (type.endsWith("d")) 40 + i else "v$i" }.toTypedArray<Any>()
            // A format exception becomes a fault entry instead of failing the whole test.
            val text = runCatching { localized.getString(id, *args) }.getOrElse { return@mapNotNull "$key: $it" }
            "$key -> $text".takeIf { args.any { it.toString() !in text } }
        } }
        assertEquals(emptyList<String>(), faults)
    }
}
