/*
 * Builds the app's single controller and hands it to the Compose UI. In debug builds only,
 * onCreate reads intent extras that can override locale, tab, theme, scroll and panel, seed data,
 * unlock guardian mode or run keystore checks. It then resolves the locale and builds one
 * CmkController from a gateway client and several context-backed stores. The controller, parent
 * gate store and locale go to CmkApp. Switching locale saves and applies the next tag, then
 * recreates the activity. Each user interaction is forwarded to the controller.
 */
package com.oblarex.kids.cmk.foundation

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.CmkApp
import com.oblarex.kids.cmk.foundation.ui.CmkController
import com.oblarex.kids.cmk.foundation.ui.CmkDebugScroll
import com.oblarex.kids.cmk.foundation.ui.CmkTab
import com.oblarex.kids.cmk.foundation.ui.theme.CmkMotion
import com.oblarex.kids.cmk.foundation.ui.theme.CmkTheme

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so the content reads it reactively; the initial tag is always replaced in
     * onCreate before setContent runs.
     */
    private var localeTag by mutableStateOf("ja-JP")
    /**
     * Kept only so onUserInteraction can reach the controller; it stays null until onCreate
     * assigns it.
     */
    private var controller: CmkController? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // In release builds every debug value below is null or false, because BuildConfig.DEBUG is
        // checked before the intent is read.
        val debugLocale = if (BuildConfig.DEBUG) intent?.getStringExtra(EXTRA_LOCALE) else null
        val debugTab = if (BuildConfig.DEBUG) intent?.getStringExtra(EXTRA_TAB) else null
        // takeIf keeps this null when the extra is absent, so the system theme is used; an
        // explicit false forces the light theme.
        val debugDark = if (BuildConfig.DEBUG) intent?.takeIf { it.hasExtra(EXTRA_DARK) }?.getBooleanExtra(EXTRA_DARK, false) else null
        // The intent may be null, and the elvis turns that into false.
        val debugForceGuardian = BuildConfig.DEBUG && (intent?.getBooleanExtra(EXTRA_GUARDIAN, false) ?: false)
        val debugRoleGuardian = BuildConfig.DEBUG && (intent?.getBooleanExtra(EXTRA_ROLE_GUARDIAN, false) ?: false)
        // Debug-only synthetic data seeding.
        val debugSeed = BuildConfig.DEBUG && (intent?.getBooleanExtra(EXTRA_SEED, false) ?: false)
        // Debug-only on-device Keystore self-check.
        val debugKeystoreCheck = BuildConfig.DEBUG && (intent?.getBooleanExtra(EXTRA_KEYSTORE_CHECK, false) ?: false)
        // Debug-only entry override to a detail panel.
        val debugPanel = if (BuildConfig.DEBUG) intent?.getStringExtra(EXTRA_PANEL) else null
        // Assigned on every creation, so a release build or a missing extra resets it to null;
        // "0.5" gives 0.5f and "abc" gives null.
        CmkDebugScroll.fraction = if (BuildConfig.DEBUG) intent?.getStringExtra(EXTRA_SCROLL)?.toFloatOrNull() else null
        // A debug locale wins only if it is in supportedTags; otherwise the stored tag from
        // LocaleController.load is used.
        localeTag = debugLocale?.takeIf { it in LocaleController.supportedTags } ?: LocaleController.load(this)
        LocaleController.apply(localeTag)
        val gateway = GatewayClient()
        val controller = CmkController(
            client = gateway,
            exploreStore = CmkExploreStore(this),
            progressStore = CmkProgressStore(this),
            dsarStore = DsarRequestStore(this),
            securityEventStore = SecurityEventStore(this),
            reportStore = ReportStore(this),
            familySettingsStore = FamilySettingsStore(this),
            securityNotificationStore = SecurityNotificationStore(this),
            guardianReviewStore = GuardianReviewStore(this),
        )
        this.controller = controller
        // This runs on each onCreate, including the recreate() that follows a locale switch.
        controller.recordSession()
        if (debugSeed) controller.debugSeedSafetyData()
        // Only the "explore-detail" value acts here; the raw panel string is also passed to
        // CmkApp.
        if (debugPanel == "explore-detail") controller.selectExplore("p1")
        // Debug-only: unlock guardian mode without the PIN.
        if (debugForceGuardian || debugRoleGuardian) controller.unlockGuardian()
        // One instance serves both the keystore self-check and CmkApp.
        val gate = ParentGateStore(this)
        if (debugKeystoreCheck) {
            // Both checks always run, whatever the first returns; their results are only logged.
            val roundTripOk = gate.keystoreRoundTripSelfCheck()
            val failClosedOk = gate.keystoreFailClosedSelfCheck()
            Log.i("CMK_DEBUG_KEYSTORE", "round_trip=$roundTripOk fail_closed=$failClosedOk")
        }
        // valueOf throws on an unknown name, and runCatching turns that into null, meaning no
        // initial tab override.
        val initialTab = debugTab?.let { runCatching { CmkTab.valueOf(it) }.getOrNull() }
        setContent {
            val i18n = KidsI18n(this, localeTag)
            // Motion is reduced when either the system setting or the controller asks for it.
            CmkTheme(darkTheme = debugDark ?: isSystemInDarkTheme(), reducedMotion = CmkMotion.isReducedMotion(this) || controller.reduceMotion, largeText = controller.zoomLayout) {
                Surface(Modifier.fillMaxSize()) {
                    // The locale callback saves and applies the next tag before recreate()
                    // rebuilds the activity with it.
                    CmkApp(
                        i18n = i18n,
                        controller = controller,
                        parentGateStore = gate,
                        localeTag = localeTag,
                        onLocaleSwitch = {
                            val next = LocaleController.next(localeTag)
                            LocaleController.save(this, next)
                            localeTag = next
                            LocaleController.apply(next)
                            recreate()
                        },
                        debugInitialTab = initialTab,
                        debugForceGuardianPage = debugForceGuardian,
                        debugPanel = debugPanel,
                    )
                }
            }
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Android calls this for each key, touch or trackball event sent to the activity. The safe
        // call skips it before onCreate sets the controller.
        controller?.noteGuardianActivity()
    }

    /**
     * Extra keys read only in debug builds.
     */
    private companion object {
        const val EXTRA_PANEL = "cmk_debug_panel"
        const val EXTRA_GUARDIAN = "cmk_debug_guardian"
        const val EXTRA_ROLE_GUARDIAN = "cmk_debug_role_guardian"
        const val EXTRA_KEYSTORE_CHECK = "cmk_debug_keystore_check"
        const val EXTRA_SEED = "cmk_debug_seed"
        const val EXTRA_LOCALE = "cmk_debug_locale"
        const val EXTRA_TAB = "cmk_debug_tab"
        const val EXTRA_DARK = "cmk_debug_dark"
        const val EXTRA_SCROLL = "cmk_debug_scroll"
    }
}
