package com.oblarex.kids.cmk.foundation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.CmkTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The shell: start, tabs, back, the language button and the debug extras. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule(order = 0) val host = CmkTestHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun tabNode(tab: CmkTab) =
        compose.onNode(hasText(host.t(tab.key)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    private fun tabLeft(tab: CmkTab) = tabNode(tab).fetchSemanticsNode().boundsInRoot

    @Test
    fun startsOnHomeWithTheAppTitle() {
        host.launch()
        compose.awaitText(host.t("cmk.app.title"))
        compose.awaitText(host.t("cmk.home.title"))
        tabNode(CmkTab.Home).assertIsSelected()
    }

    @Test
    fun tabsFollowDeclarationOrderAndBackReturnsHome() {
        val scenario = host.launch()
        compose.awaitText(host.t("cmk.home.title"))
        val lefts = CmkTab.entries.map { tabLeft(it).left }
        assertEquals(lefts.sorted(), lefts)
        compose.tap(host.t(CmkTab.Safe.key))
        compose.awaitText(host.t("cmk.safe.title"))
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.awaitText(host.t("cmk.home.title"))
        tabNode(CmkTab.Home).assertIsSelected()
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun wideScreenShowsTheTabsAsARail() {
        host.launch()
        compose.awaitText(host.t("cmk.home.title"))
        val tops = CmkTab.entries.map { tabLeft(it).top }
        assertEquals(tops.sorted(), tops)
        assertEquals(1, CmkTab.entries.map { tabLeft(it).left }.distinct().size)
    }

    @Test
    fun languageButtonCyclesTheLocaleAndKeepsItAcrossRecreation() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val scenario = host.launch()
        compose.awaitText(host.t("cmk.home.title"))
        for ((label, next) in listOf("EN" to "zh-Hans", "简" to "zh-Hant", "繁" to "ja-JP", "JA" to "en")) {
            compose.tap(label)
            compose.awaitText(KidsI18n(context, next).t("cmk.home.title"))
            assertEquals(next, LocaleController.load(context))
        }
        LocaleController.save(context, "zh-Hant")
        scenario.recreate()
        compose.awaitText("繁")
        compose.awaitText(KidsI18n(context, "zh-Hant").t("cmk.home.subtitle"))
    }

    @Test
    fun debugExtrasOpenTheTabPanelLocaleAndGuardianPage() {
        var scenario = host.launch("cmk_debug_tab" to "Explore", "cmk_debug_panel" to "explore-detail")
        compose.awaitText(host.t("cmk.explore.detail.title"))
        compose.awaitText(host.t("cmk.explore.detail.p1.summary"))
        scenario.close()

        val ja = KidsI18n(ApplicationProvider.getApplicationContext(), "ja-JP")
        scenario = host.launch("cmk_debug_locale" to "ja-JP", "cmk_debug_tab" to "Nowhere")
        compose.awaitText(ja.t("cmk.home.subtitle"))
        scenario.close()

        host.launch("cmk_debug_guardian" to true)
        compose.awaitText(host.t("cmk.guardian.subtitle"))
        compose.awaitText(host.t("cmk.role.guardian"))
    }

    @Test
    fun seedExtraFillsTheSafetyData() {
        host.launch("cmk_debug_seed" to true, "cmk_debug_tab" to "Safe")
        for (kind in listOf("device_registered", "consent_granted", "sos_held", "report_recorded")) {
            compose.awaitText(host.t("cmk.safety.event.$kind.title"))
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun darkExtraDrawsTheDarkTheme() {
        val scenario = host.launch("cmk_debug_dark" to true)
        compose.awaitText(host.t("cmk.home.title"))
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            assertTrue(Color.valueOf(bitmap.getPixel(4, view.height / 2)).luminance() < 0.2f)
        }
    }
}
