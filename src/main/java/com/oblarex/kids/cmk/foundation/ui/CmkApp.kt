/*
 * Compose shell that picks the visible page, hosts the parent-gate dialog and the guardian
 * surface, and wraps every page in a scaffold with a top bar and either a bottom navigation bar or
 * a side rail. CmkApp owns all shell state: the saved tab name plus the gate, pending-guardian and
 * guardian flags. Pages change that state only through callbacks. Guardian access runs
 * openGuardian, then ParentGateDialog, then onUnlocked, then the guardian surface. The back, lock
 * and idle-relock paths call controller.lockGuardian and return to Home. Tab changes go through
 * selectTab, which notes guardian activity before switching.
 */
package com.oblarex.kids.cmk.foundation.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.oblarex.kids.cmk.foundation.GuardianPolicy
import com.oblarex.kids.cmk.foundation.GuardianSessionPolicy
import com.oblarex.kids.cmk.foundation.ParentGateStore
import com.oblarex.kids.cmk.foundation.SecurityEventKind
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.components.CmkBadge
import com.oblarex.kids.cmk.foundation.ui.components.CmkIcons
import com.oblarex.kids.cmk.foundation.ui.components.CmkSpeakButton
import com.oblarex.kids.cmk.foundation.ui.components.CmkTone
import com.oblarex.kids.cmk.foundation.ui.theme.CmkSpacing
import com.oblarex.kids.cmk.foundation.ui.theme.CmkTokens
import kotlinx.coroutines.delay

/**
 * Maps a locale tag to the short label on the top-bar toggle. Any tag not listed, including other
 * English tags, shows "EN".
 */
internal fun localeShort(tag: String): String = when (tag) {
    "zh-Hans" -> "简"
    "ja-JP" -> "JA"
    "zh-Hant" -> "繁"
    else -> "EN"
}

/**
 * This is an exhaustive when over the enum, so adding a CmkTab entry stops compilation until it is
 * given an icon here.
 */
private fun tabIcon(tab: CmkTab): Int = when (tab) {
    CmkTab.Home -> CmkIcons.home
    CmkTab.Companion -> CmkIcons.companion
    CmkTab.Explore -> CmkIcons.explore
    CmkTab.Safe -> CmkIcons.safe
}

/**
 * Connected CMK shell: four tabs, global SOS and guardian entry, locale toggle,
 * parent-gate overlay, design-authority placeholder, 56dp chrome.
 */
@Composable
fun CmkApp(
    i18n: KidsI18n,
    controller: CmkController,
    parentGateStore: ParentGateStore,
    localeTag: String,
    onLocaleSwitch: () -> Unit,
    debugInitialTab: CmkTab? = null,
    /** When true, opens the guardian surface (debug/preview only). */
    debugForceGuardianPage: Boolean = false,
    /** Debug/QA only: forwarded to the Safe page. */
    debugPanel: String? = null,
) {
    val tabNameState = rememberSaveable { mutableStateOf((debugInitialTab ?: CmkTab.Home).name) }
    // The delegate is used locally, while tabNameState itself is passed to the top-level
    // selectTab, which needs the MutableState.
    var tabName by tabNameState
    val tab = CmkTab.valueOf(tabName)

    // The gate and guardian flags use plain remember, unlike the tab, so on recreation they return
    // to their defaults and the guardian surface closes.
    var showGate by remember { mutableStateOf(false) }
    var pendingGuardian by remember { mutableStateOf(false) }
    var showGuardian by remember { mutableStateOf(debugForceGuardianPage) }

    // The three handlers have mutually exclusive enabled conditions, so at most one is active, in
    // priority order: gate, then guardian surface, then a non-Home tab. On Home with no overlay,
    // none is enabled and back goes to the system.
    BackHandler(enabled = showGate) {
        showGate = false
        pendingGuardian = false
    }
    // Leaving the guardian surface by back also locks the guardian role rather than only hiding
    // the page.
    BackHandler(enabled = !showGate && showGuardian) {
        controller.lockGuardian()
        showGuardian = false
        tabName = CmkTab.Home.name
    }

    BackHandler(enabled = !showGate && !showGuardian && tab != CmkTab.Home) {
        tabName = CmkTab.Home.name
    }

    // Keyed on Unit, so the refreshes run once when CmkApp enters composition, not on
    // recomposition or a locale change.
    LaunchedEffect(Unit) {
        controller.refreshHealth()
        controller.refreshConsent()
        controller.refreshDeviceIntegrity()
        controller.refreshFoundation()
        controller.refreshFamily()
    }

    // Re-locks an idle guardian session every 10 seconds.
    LaunchedEffect(Unit) {
        while (true) {
            delay(10_000)
            // The check only applies in guardian role. It compares the time stamped by
            // noteGuardianActivity (openGuardian, selectTab) with now. Because the loop wakes
            // every 10 seconds, a relock can land up to 10 seconds after the policy threshold is
            // crossed.
            if (controller.role == CmkRole.Guardian &&
                GuardianSessionPolicy.shouldRelock(controller.guardianLastActivityMillis, System.currentTimeMillis())
            ) {
                // The flags are cleared after locking so the UI does not keep showing guardian
                // content, and the tab resets to Home. The loop is cancelled only when CmkApp
                // leaves composition.
                controller.lockGuardian()
                controller.recordSecurityEvent(SecurityEventKind.SessionRelocked)
                showGuardian = false
                pendingGuardian = false
                tabName = CmkTab.Home.name
            }
        }
    }

    // If already unlocked, it refreshes the activity stamp and opens the surface directly.
    // Otherwise pendingGuardian records that a successful gate should open the surface. For
    // example, a child taps the guardian icon, so pending=true and showGate=true. Unlocking then
    // sets showGuardian=true and pending=false.
    fun openGuardian() {
        if (controller.role == CmkRole.Guardian) {
            controller.noteGuardianActivity()
            showGuardian = true
        } else {
            pendingGuardian = true
            showGate = true
        }
    }

    // Local shorthand; the three-argument call resolves to the top-level selectTab, which writes
    // the saveable tab state.
    fun selectTab(entry: CmkTab) = selectTab(controller, tabNameState, entry)

    // The dialog is composed alongside whichever layout follows, not instead of it. Dismissing
    // only clears the flags and never changes the role.
    if (showGate) {
        ParentGateDialog(
            i18n = i18n,
            store = parentGateStore,
            onUnlocked = {
                controller.unlockGuardian()
                showGate = false
                if (pendingGuardian) {
                    // Only a gate raised by openGuardian sets pendingGuardian. A gate raised from
                    // inside the guardian surface sets showGate alone, so there it only unlocks.
                    showGuardian = true
                }
                pendingGuardian = false
            },
            onDismiss = {
                showGate = false
                pendingGuardian = false
            },
        )
    }

    // The guardian surface replaces the tab content and the navigation bar entirely. Passing
    // onBack makes the top bar show a back button instead of the guardian icon. SOS here leaves
    // the surface for the Safe tab without calling lockGuardian.
    if (showGuardian) {
        CmkScaffold(
            i18n = i18n,
            controller = controller,
            localeTag = localeTag,
            onLocaleSwitch = onLocaleSwitch,
            onOpenGuardian = { showGate = true },
            onSos = {
                showGuardian = false
                tabName = CmkTab.Safe.name
            },
            onBack = {
                controller.lockGuardian()
                showGuardian = false
                tabName = CmkTab.Home.name
            },
        ) { contentModifier ->
            GuardianPage(
                i18n = i18n,
                controller = controller,
                deviceBound = parentGateStore.isDeviceBound(),
                onOpenGuardian = { showGate = true },
                onLock = {
                    controller.lockGuardian()
                    showGuardian = false
                    tabName = CmkTab.Home.name
                },
                modifier = contentModifier,
                deviceBindingPosture = parentGateStore.guardianDeviceBindingPosture(),
            )
        }
    } else {
        // CmkAdaptiveLayout chooses rail or bottom bar from the current screen width in dp, so the
        // choice is redone when the configuration changes.
        val useNavRail = CmkAdaptiveLayout.usesNavigationRail(
            LocalConfiguration.current.screenWidthDp,
        )
        // One lambda serves both layouts, so page routing is defined once and each page receives
        // the scaffold's fillMaxSize modifier.
        val pageContent: @Composable (Modifier) -> Unit = { contentModifier ->
            when (tab) {
                CmkTab.Home -> HomePage(
                    i18n = i18n,
                    controller = controller,
                    localeTag = localeTag,
                    modifier = contentModifier,
                    onOpenGuardian = { openGuardian() },
                    onOpenTab = { entry -> selectTab(entry) },
                    onSos = { selectTab(CmkTab.Safe) },
                )
                CmkTab.Companion -> {
                    CompanionPage(
                        i18n = i18n,
                        controller = controller,
                        modifier = contentModifier,
                        localeTag = localeTag,
                        onOpenGuardian = { openGuardian() },
                    )
                }
                // The mission prompt is queued on the controller before the tab switch. This path
                // sets tabName directly, so unlike selectTab it does not note guardian activity.
                CmkTab.Explore -> ExplorePage(
                    i18n = i18n,
                    controller = controller,
                    modifier = contentModifier,
                    onOpenCompanion = {
                        controller.queueCompanionPrompt(i18n.t("cmk.explore.mission.prompt"))
                        tabName = CmkTab.Companion.name
                    },
                )
                // debugPanel only reaches the Safe page, as its initial panel.
                CmkTab.Safe -> SafePage(
                    i18n = i18n,
                    controller = controller,
                    localeTag = localeTag,
                    modifier = contentModifier,
                    onOpenGuardian = { openGuardian() },
                    // Linked once a parent PIN is set and bound to this device.
                    guardianLinked = GuardianPolicy.isDeviceBoundPosture(parentGateStore.guardianDeviceBindingPosture()),
                    debugInitialPanel = debugPanel,
                )
            }
        }
        // In rail mode the rail sits to the left of the scaffold, and bottomBar is empty so no
        // second navigation bar appears.
        if (useNavRail) {
            Row(Modifier.fillMaxSize()) {
                NavigationRail(modifier = Modifier.fillMaxHeight()) {
                    CmkNavRailDestinations(i18n, tab) { entry -> selectTab(entry) }
                }
                CmkScaffold(
                    i18n = i18n,
                    controller = controller,
                    localeTag = localeTag,
                    onLocaleSwitch = onLocaleSwitch,
                    onOpenGuardian = { openGuardian() },
                    onSos = { selectTab(CmkTab.Safe) },
                    bottomBar = {},
                    content = pageContent,
                )
            }
        } else {
            CmkScaffold(
                i18n = i18n,
                controller = controller,
                localeTag = localeTag,
                onLocaleSwitch = onLocaleSwitch,
                onOpenGuardian = { openGuardian() },
                onSos = { selectTab(CmkTab.Safe) },
                bottomBar = {
                    NavigationBar {
                        CmkNavBarDestinations(i18n, tab) { entry -> selectTab(entry) }
                    }
                },
                content = pageContent,
            )
        }
    }
}

/**
 * It notes guardian activity on every tab change, whatever the role, so in guardian role tab
 * navigation keeps the session from the idle relock.
 */
internal fun selectTab(controller: CmkController, tabName: MutableState<String>, entry: CmkTab) {
    controller.noteGuardianActivity()
    tabName.value = entry.name
}

@Composable
private fun CmkNavDestIcon(entry: CmkTab, i18n: KidsI18n) {
    // The spoken description comes from the tab's a11yKey, which is separate from the visible
    // label key.
    Icon(
        painter = painterResource(tabIcon(entry)),
        contentDescription = i18n.t(entry.a11yKey),
        modifier = Modifier.size(CmkTokens.NAV_ICON_DP.dp),
    )
}

@Composable
private fun CmkNavDestLabel(entry: CmkTab, i18n: KidsI18n) {
    // Wrapping is off and only one line is allowed, so long translations stay on one line in
    // narrow items instead of growing the bar.
    Text(
        i18n.t(entry.key),
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
internal fun RowScope.CmkNavBarDestinations(
    i18n: KidsI18n,
    selected: CmkTab,
    onSelect: (CmkTab) -> Unit,
) {
    // Items follow the enum's declaration order, and the one equal to the current tab shows as
    // selected.
    CmkTab.entries.forEach { entry ->
        NavigationBarItem(
            selected = selected == entry,
            onClick = { onSelect(entry) },
            icon = { CmkNavDestIcon(entry, i18n) },
            label = { CmkNavDestLabel(entry, i18n) },
        )
    }
}

@Composable
internal fun ColumnScope.CmkNavRailDestinations(
    i18n: KidsI18n,
    selected: CmkTab,
    onSelect: (CmkTab) -> Unit,
) {
    // This mirrors the bottom-bar items for the side rail, with the same order and selection rule.
    CmkTab.entries.forEach { entry ->
        NavigationRailItem(
            selected = selected == entry,
            onClick = { onSelect(entry) },
            icon = { CmkNavDestIcon(entry, i18n) },
            label = { CmkNavDestLabel(entry, i18n) },
        )
    }
}

@Composable
private fun CmkScaffold(
    i18n: KidsI18n,
    controller: CmkController,
    localeTag: String,
    onLocaleSwitch: () -> Unit,
    onOpenGuardian: () -> Unit,
    onSos: () -> Unit,
    bottomBar: @Composable () -> Unit = {},
    onBack: (() -> Unit)? = null,
    content: @Composable (Modifier) -> Unit,
) {
    // innerPadding covers the bottom bar when there is one. The top bar sits inside the content
    // column rather than in Scaffold's topBar slot.
    Scaffold(
        bottomBar = bottomBar,
    ) { innerPadding ->
        Column(Modifier.fillMaxSize().padding(innerPadding)) {
            CmkTopBar(
                i18n = i18n,
                controller = controller,
                localeTag = localeTag,
                onLocaleSwitch = onLocaleSwitch,
                onOpenGuardian = onOpenGuardian,
                onSos = onSos,
                onBack = onBack,
            )
            // On wide screens the page column is capped at MAX_CONTENT_WIDTH_DP and centred
            // horizontally by the TopCenter box.
            Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopCenter,
            ) {
                Column(
                    Modifier
                        .widthIn(max = CmkTokens.MAX_CONTENT_WIDTH_DP.dp)
                        .fillMaxSize(),
                ) {
                    // Pages get a fillMaxSize modifier and must apply it themselves to fill the
                    // capped column.
                    content(Modifier.fillMaxSize())
                }
            }
        }
    }
}

@Composable
private fun CmkTopBar(
    i18n: KidsI18n,
    controller: CmkController,
    localeTag: String,
    onLocaleSwitch: () -> Unit,
    onOpenGuardian: () -> Unit,
    onSos: () -> Unit,
    onBack: (() -> Unit)?,
) {
    Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 2.dp) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // A weight with fill=false lets the title group shrink and ellipsize, so the
                // action buttons on the right keep their full touch size.
                Row(
                    Modifier.weight(1f, fill = false),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (onBack != null) {
                        IconButton(
                            onClick = onBack,
                            modifier = Modifier
                                .size(CmkSpacing.MinTouchTarget)
                                .semantics { contentDescription = i18n.t("cmk.shell.back") },
                        ) {
                            // The icon's description is null because the IconButton's semantics
                            // already carry the label, which avoids a double readout. Unspecified
                            // tint keeps the drawable's own colours.
                            Icon(
                                painter = painterResource(CmkIcons.back),
                                contentDescription = null,
                                tint = Color.Unspecified,
                            )
                        }
                    }
                    Text(
                        i18n.t("cmk.app.title"),
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Read-aloud speaks the app title in the current locale tag.
                    CmkSpeakButton(
                        text = i18n.t("cmk.app.title"),
                        contentDescriptionText = i18n.t("cmk.shell.read_aloud"),
                        localeTag = localeTag,
                    )
                    // SOS is shown in every layout, including the guardian surface; what it does
                    // depends on the onSos passed in.
                    IconButton(
                        onClick = onSos,
                        modifier = Modifier
                            .size(CmkSpacing.MinTouchTarget)
                            .semantics { contentDescription = i18n.t("cmk.shell.sos") },
                    ) {
                        Icon(
                            painter = painterResource(CmkIcons.sos),
                            contentDescription = null,
                            tint = Color.Unspecified,
                        )
                    }
                    if (onBack == null) {
                        IconButton(
                            onClick = onOpenGuardian,
                            modifier = Modifier
                                .size(CmkSpacing.MinTouchTarget)
                                .semantics { contentDescription = i18n.t("cmk.family.guardian.title") },
                        ) {
                            Icon(
                                painter = painterResource(CmkIcons.guardian),
                                contentDescription = null,
                                tint = Color.Unspecified,
                            )
                        }
                    }
                    // The button shows the short label for the current tag. The caller decides the
                    // next locale and passes the new localeTag back in.
                    TextButton(
                        onClick = onLocaleSwitch,
                        modifier = Modifier.size(CmkSpacing.MinTouchTarget),
                    ) {
                        Text(
                            localeShort(localeTag),
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The placeholder text takes the remaining width and ellipsizes, so the role badge
                // stays fully visible at the end.
                Text(
                    i18n.t("cmk.shell.design_authority_placeholder"),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The badge label and tone both follow controller.role. Any role other than
                // Guardian shows as child with a neutral tone.
                val roleKey = if (controller.role == CmkRole.Guardian) {
                    "cmk.role.guardian"
                } else {
                    "cmk.role.child"
                }
                CmkBadge(
                    label = i18n.t(roleKey),
                    tone = if (controller.role == CmkRole.Guardian) CmkTone.Guardian else CmkTone.Neutral,
                )
            }
        }
    }
}
