/*
 * Checks packaged resources starting from the R classes. Every generated name must resolve to its
 * own packaged id and open the way its type is used. The quiz word banks and the Lottie animations
 * in raw must also load through their real parsers.
 */
package com.galveno.pushclock

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.airbnb.lottie.LottieCompositionFactory
import com.galveno.pushclock.models.QuizLanguage
import com.galveno.pushclock.models.QuizWordBankLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.xmlpull.v1.XmlPullParser

@RunWith(AndroidJUnit4::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val res = context.resources

    /**
     * Lists the static fields of one nested R class, e.g. R$raw, as pairs of name and integer id.
     */
    private fun fields(type: String) = Class.forName("com.galveno.pushclock.R\$$type").fields.map { it.name to it.getInt(null) }

    /** One pass over R.java: each name is packaged under its own id and opens as its callers open it. */
    @Test
    fun everyRNameResolvesToAPackagedResource() {
        // Layouts are inflated through the app theme so that the theme attribute references in
        // them resolve.
        val themed = ContextThemeWrapper(context, R.style.Theme_PushClock)
        for (type in listOf("string", "drawable", "mipmap", "raw", "font", "style", "color", "layout", "id", "xml")) {
            for ((name, id) in fields(type)) {
                val where = "$type/$name"
                // Dotted resource names appear in R with underscores, so both sides are
                // normalised. "com.galveno.pushclock:style/Theme.PushClock" becomes
                // "com_galveno_pushclock:style/Theme_PushClock", then the package part gets its
                // dots back, which matches the field name Theme_PushClock.
                assertEquals(where, "${context.packageName}:$type/$name", res.getResourceName(id).replace('.', '_').replace(context.packageName.replace('.', '_'), context.packageName))
                // style and id entries are checked by name only; a color only has to resolve
                // without throwing.
                when (type) {
                    "string" -> assertTrue(where, res.getString(id).isNotBlank())
                    "drawable", "mipmap" -> assertTrue(where, context.getDrawable(id)!!.intrinsicWidth > 0)
                    "raw" -> res.openRawResource(id).use { assertTrue(where, it.readBytes().isNotEmpty()) }
                    "font" -> assertNotNull(where, ResourcesCompat.getFont(context, id))
                    "layout" -> assertNotNull(where, LayoutInflater.from(themed).inflate(id, null))
                    "xml" -> res.getXml(id).use { while (it.next() != XmlPullParser.START_TAG) Unit }
                    "color" -> context.getColor(id)
                }
            }
        }
    }

    /** The word banks load as the language quiz reads them (not the built-in fallback), and each Lottie file parses. */
    @Test
    fun wordBanksAndLottieFilesParse() {
        for (language in QuizLanguage.entries) {
            val words = QuizWordBankLoader.load(context, language)
            // The loader's built-in fallback has 8 words.
            assertTrue("$language: ${words.size} words", words.size > 20)
        }
        // Lottie files are told apart from other raw files by a leading '{' byte, skipping names
        // that end in _words.
        val lottie = fields("raw").filter { (name, id) ->
            !name.endsWith("_words") && res.openRawResource(id).use { it.read() } == '{'.code
        }
        // A floor on the count, so a filter that matched nothing could not pass vacuously.
        assertTrue(lottie.size >= 9)
        for ((name, id) in lottie) {
            val result = LottieCompositionFactory.fromRawResSync(context, id)
            // The failure message carries the parser's exception.
            assertNotNull("$name: ${result.exception}", result.value)
        }
    }
}
