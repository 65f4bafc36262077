/*
 * Checks that every listed screen and the parent gate, in each supported language, show no text
 * that looks like a message key. It also checks KidsI18n's lookups: each language has its own
 * text, a tag outside the supported list gets the English text, and an unknown key comes back as
 * itself. Each screen is opened by launching the app through the host with debug extras, checked
 * once the title in that language has shown, and closed before the next launch.
 */
package com.oblarex.kids.cmk.foundation

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every screen in each of the four languages shows text, never a raw message key. */
@RunWith(RobolectricTestRunner::class)
class I18nTest {
    @get:Rule(order = 0) val host = CmkTestHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Matches text such as "cmk.home.title" anywhere in a string, while "Welcome." or "cmk" alone
     * do not match.
     */
    private val rawKey = Regex("""\b(cmk|common|error|learn)\.[a-z0-9_.]+""")

    /**
     * Each entry is a set of launch extras. Together they open the four tabs, the Explore detail,
     * the seeded report form, the SOS dialog and the guardian page.
     */
    private val screens = listOf(
        listOf("cmk_debug_tab" to "Home"),
        listOf("cmk_debug_tab" to "Companion"),
        listOf("cmk_debug_tab" to "Explore", "cmk_debug_panel" to "explore-detail"),
        listOf("cmk_debug_tab" to "Safe", "cmk_debug_panel" to "report", "cmk_debug_seed" to true),
        listOf("cmk_debug_tab" to "Safe", "cmk_debug_panel" to "sos"),
        listOf("cmk_debug_guardian" to true),
    )

    @Test
    fun everyScreenAndTheParentGateShowNoRawKeyInAnyLanguage() {
        for (tag in LocaleController.supportedTags) {
            val i18n = KidsI18n(ApplicationProvider.getApplicationContext(), tag)
            for (extras in screens) {
                val scenario = host.launch("cmk_debug_locale" to tag, *extras.toTypedArray())
                // Waiting for the title in that language shows that the locale has been applied
                // before the texts are scanned.
                compose.awaitText(i18n.t("cmk.app.title"))
                compose.waitForIdle()
                assertEquals("$tag $extras", emptyList<String>(), compose.screenTexts().filter { rawKey.containsMatchIn(it) })
                // Each launch is closed before the next one starts.
                scenario.close()
            }
            val scenario = host.launch("cmk_debug_locale" to tag)
            compose.awaitText(i18n.t("cmk.home.title"))
            // From Home, the guardian button leads to the gate setup, which is checked like the
            // screens above.
            compose.onNodeWithContentDescription(i18n.t("cmk.family.guardian.title")).performClick()
            compose.awaitText(i18n.t("cmk.gate.setup.title"))
            assertEquals("$tag gate", emptyList<String>(), compose.screenTexts().filter { rawKey.containsMatchIn(it) })
            scenario.close()
        }
    }

    @Test
    fun eachLanguageHasItsOwnTextAndUnknownKeysFallBack() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val titles = LocaleController.supportedTags.map { KidsI18n(context, it).t("cmk.home.subtitle") }
        // distinct only equals the list when no two languages share a subtitle.
        assertEquals(titles.distinct(), titles)
        // "fr" is not a supported tag. It gets the English text, not the key itself.
        assertEquals(KidsI18n(context, "en").t("cmk.home.title"), KidsI18n(context, "fr").t("cmk.home.title"))
        assertNotEquals("cmk.home.title", KidsI18n(context, "fr").t("cmk.home.title"))
        assertEquals("cmk.no.such.key", KidsI18n(context, "ja-JP").t("cmk.no.such.key"))
    }
}
