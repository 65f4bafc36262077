/*
 * Drives the launched app through Compose semantics on Robolectric to check what a child and a
 * guardian see on the Home, Companion and Explore tabs. One test instead calls CmkController
 * directly. The private helpers find nodes by the text that host.t gives for a message key. They
 * read a row's value from the semantics sibling after its label, and they find a settings switch
 * by the label sibling just before it. Chat tests first run grantConsentInTheApp, which grants
 * consent on the guardian page and backs out before the Companion tab is opened. Most checks wait
 * or poll before they assert, so a slow gateway reply ends as a failed assertion rather than a
 * lookup exception.
 */
package com.oblarex.kids.cmk.foundation

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.oblarex.kids.cmk.foundation.ui.CmkChatMessage
import com.oblarex.kids.cmk.foundation.ui.CmkController
import com.oblarex.kids.cmk.foundation.ui.CmkTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

/** Home, Companion and Explore as a child and a guardian use them, against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeCompanionExploreTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so the host's setup runs before the compose
     * rule's and its teardown runs after it.
     */
    @get:Rule(order = 0) val host = CmkTestHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun t(key: String) = host.t(key)
    /**
     * Counts exact text matches. A result of 0 is how the tests check that something is gone, and
     * 2 means the same text shows in two places.
     */
    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    private fun nav(tab: CmkTab) {
        // isSelectable limits the match to the tab item, so a heading or tile with the same label
        // is not clicked. waitForIdle lets the new tab compose before the next lookup.
        compose.onNode(hasText(t(tab.key)) and isSelectable()).performClick()
        compose.waitForIdle()
    }

    /** The text shown right after the [label] text in the same row (label/value and to-do rows). */
    private fun valueOf(label: String) = compose.onAllNodes(hasText(label)).fetchSemanticsNodes().firstNotNullOf { n ->
        val row = n.parent!!.children
        // The label's position among its parent's children plus one gives the value node. If the
        // label is the last child, getOrNull yields null and the next labelled node is tried.
        // firstNotNullOf throws when no label has a text node after it.
        row.getOrNull(row.indexOfFirst { it.id == n.id } + 1)?.config?.getOrNull(SemanticsProperties.Text)?.joinToString()
    }

    private fun expectValue(labelKey: String, value: String) {
        // Both the lookup failure and the waitUntil timeout are swallowed here, so the assertion
        // below always runs and its message names the key with the expected and actual value.
        runCatching { compose.waitUntil(10_000) { runCatching { valueOf(t(labelKey)) == value }.getOrDefault(false) } }
        assertEquals(labelKey, value, valueOf(t(labelKey)))
    }

    /** The switch in the settings row labelled [labelKey]. */
    private fun switch(labelKey: String) = compose.onNode(isToggleable() and SemanticsMatcher("after ${t(labelKey)}") { n ->
        val row = n.parent?.children.orEmpty()
        // A toggleable node matches only if its previous sibling shows exactly the label. For the
        // first child the index is -1, getOrNull gives null, and the node does not match.
        row.getOrNull(row.indexOfFirst { it.id == n.id } - 1)?.config?.getOrNull(SemanticsProperties.Text)?.any { it.text == t(labelKey) } == true
    })

    /**
     * fetchSemanticsNode needs exactly one matching switch, so a missing or duplicated label fails
     * here rather than returning false.
     */
    private fun isOn(labelKey: String) = switch(labelKey).fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On

    /**
     * A getter, so every use queries the tree again. It expects exactly one editable text node on
     * screen.
     */
    private val field get() = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))
    /**
     * An empty string when the node has no EditableText value.
     */
    private fun fieldText() = field.fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()

    private fun send(text: String) {
        // Scrolling first brings the field into view before text is typed into it.
        field.performScrollTo().performTextInput(text)
        compose.tap(t("cmk.companion.send"))
    }

    /** A guardian grants consent on the guardian page and goes back to Home. */
    private fun grantConsentInTheApp() {
        host.launch("cmk_debug_guardian" to true)
        compose.tap(t("cmk.guardian.consent.grant.action"))
        // Waiting for the active-consent text makes sure the grant has shown before back is
        // pressed.
        compose.awaitText(t("cmk.consent.active"))
        compose.onNodeWithContentDescription(t("cmk.shell.back")).performClick()
    }

    private fun grantConsentThenOpenCompanion() {
        grantConsentInTheApp()
        nav(CmkTab.Companion)
    }

    @Test fun homeGreetsTheChildAndShowsMockConnectionAndSetup() {
        host.launch()
        // The greeting key holds a {name} placeholder, which is filled with the first identity's
        // name.
        compose.awaitText(t("cmk.home.hero.greeting").replace("{name}", t("cmk.identity.a")))
        compose.awaitText(t("cmk.gateway.mock"))
        // A fresh launch reports the provider "mock" with no credential. The connection and
        // guardian to-dos are done and consent is still open.
        expectValue("cmk.gateway.provider", "mock")
        expectValue("cmk.gateway.credential", "none")
        expectValue("cmk.home.todo.connection", t("cmk.home.todo.done"))
        expectValue("cmk.home.todo.consent", t("cmk.home.todo.open"))
        expectValue("cmk.home.todo.guardian", t("cmk.home.todo.done"))
        expectValue("cmk.family.status.members", "2")
        expectValue("cmk.family.guardianship.relation", t("cmk.family.relation.parent"))
        expectValue("cmk.family.authorization.title", t("cmk.family.authorization.pending"))
    }

    @Test fun grantedConsentMarksTheConsentToDoAndAuthorizationDone() {
        grantConsentInTheApp()
        // Granting consent flips both the consent to-do and the authorization row.
        expectValue("cmk.home.todo.consent", t("cmk.home.todo.done"))
        expectValue("cmk.family.authorization.title", t("cmk.family.authorization.authorized"))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured at its real size only here
    @Test fun eachSettingFlipsAndStaysAcrossTabs() {
        // The five switches start as [off, on, on, off, off]. One click each inverts every one of
        // them, which the later comparison with before.map { !it } checks.
        host.launch()
        val toggles = listOf("cmk.family.child.memory", "cmk.family.child.ask_first", "cmk.family.child.sensitive_confirm",
            "cmk.family.settings.reduce_motion", "cmk.family.settings.zoom")
        val before = toggles.map { isOn(it) }
        assertEquals(listOf(false, true, true, false, false), before)
        expectValue("cmk.family.child.retention", t("cmk.family.child.retention.0"))
        // The app title's height is the measure of zoom. It is read on the Explore tab to show
        // that zoom holds across tabs, and it must return to the first height once zoom is off
        // again.
        val titleHeight = { compose.onAllNodes(hasText(t("cmk.app.title")))[0].fetchSemanticsNode().size.height }
        val normal = titleHeight()
        toggles.forEach { switch(it).performScrollTo().performClick(); compose.waitForIdle() }
        nav(CmkTab.Explore)
        assertTrue("zoom draws the text larger", titleHeight() > normal)
        nav(CmkTab.Home)
        assertEquals(before.map { !it }, toggles.map { isOn(it) })
        // After the flips, the retention row shows the 30 entry instead of 0.
        expectValue("cmk.family.child.retention", t("cmk.family.child.retention.30"))
        switch("cmk.family.settings.zoom").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(normal, titleHeight())
    }

    @Test fun deviceResetTakesTwoTapsAndClearsWhatTheDeviceKeeps() {
        // Seeding gives the Safe tab a recorded report, and saving a place fills Explore's saved
        // list. Both must be gone after the reset.
        host.launch("cmk_debug_seed" to true, "cmk_debug_tab" to "Explore")
        compose.tap(t("cmk.explore.saved.add"))
        nav(CmkTab.Safe)
        compose.awaitText(t("cmk.safety.report.category.unsafe_content"))
        nav(CmkTab.Home)
        switch("cmk.family.child.memory").performScrollTo().performClick()
        compose.tap(t("cmk.app.reset"))
        // The first reset tap only arms the reset. Cancelling restores the hint and leaves the
        // memory switch on.
        expectValue("cmk.family.settings.reset.title", t("cmk.family.settings.reset.pending"))
        compose.tap(t("cmk.parent.confirm_cancel"))
        expectValue("cmk.family.settings.reset.title", t("cmk.family.settings.reset.hint"))
        assertTrue(isOn("cmk.family.child.memory"))

        compose.tap(t("cmk.app.reset"))
        compose.tap(t("cmk.family.settings.reset.confirm"))
        // The confirmed reset turns memory back off, sets sessions to 0/7, empties the saved
        // places and notifications, and removes the seeded report text.
        expectValue("cmk.family.settings.reset.title", t("cmk.family.settings.reset.hint"))
        assertEquals(false, isOn("cmk.family.child.memory"))
        expectValue("cmk.grow.goal.sessions", "${t("cmk.grow.goal.in_progress")} 0/7")
        nav(CmkTab.Explore)
        compose.awaitText(t("cmk.explore.saved.empty"))
        nav(CmkTab.Safe)
        compose.awaitText(t("cmk.safety.notifications.empty"))
        assertEquals(0, count(t("cmk.safety.report.category.unsafe_content")))
    }

    @Test fun moduleTilesOpenTheirTabs() {
        host.launch()
        listOf("companion" to CmkTab.Companion, "explore" to CmkTab.Explore, "safe" to CmkTab.Safe).forEach { (id, tab) ->
            nav(CmkTab.Home)
            compose.tap(t("cmk.home.module.$id.body"))
            compose.onNode(hasText(t(tab.key)) and isSelectable()).assertIsSelected()
        }
    }

    @Test fun growShowsProgressAndItsResetClearsIt() {
        host.launch()
        // A fresh launch shows 5% and one of seven sessions. The grow reset brings both back to
        // zero.
        compose.awaitText("5%")
        expectValue("cmk.grow.goal.sessions", "${t("cmk.grow.goal.in_progress")} 1/7")
        compose.tap(t("cmk.grow.reset"))
        compose.awaitText("0%")
        expectValue("cmk.grow.goal.sessions", "${t("cmk.grow.goal.in_progress")} 0/7")
    }

    @Test fun chatIsLockedUntilConsent() {
        host.launch("cmk_debug_tab" to "Companion")
        compose.awaitText(t("error.consent_required.title"))
        field.assertIsNotEnabled()
        // hasClickAction picks the send button rather than any other node with the same label.
        compose.onNode(hasText(t("cmk.companion.send")) and hasClickAction()).assertIsNotEnabled()
        assertEquals(0, count(t("cmk.companion.starters.title")))
    }

    @Test fun withConsentAMessageGetsAReplyThatCanBeReadAloud() {
        grantConsentThenOpenCompanion()
        assertEquals(0, count(t("error.consent_required.title")))
        send("I saw a red kite")
        // The reply contains the sent text in quotes, which identifies the reply to this message.
        val reply = compose.awaitText("\"I saw a red kite\"", substring = true)
            .fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        assertEquals("", fieldText())
        // The last read-aloud button belongs to the newest message. Robolectric's TextToSpeech
        // shadow keeps the text that was spoken, which must equal the reply.
        compose.onAllNodesWithContentDescription(t("cmk.shell.read_aloud")).onLast().performScrollTo().performClick()
        assertEquals(reply, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test fun starterCardSendsItsPrompt() {
        grantConsentThenOpenCompanion()
        compose.tap(t("cmk.companion.starter.ask"))
        compose.awaitText("\"${t("cmk.companion.prompt.ask")}\"", substring = true)
        // The starter cards disappear once a message has been sent.
        assertEquals(0, count(t("cmk.companion.starters.title")))
    }

    @Test fun revokedConsentFailsTheNextMessageAndANewChatRecovers() {
        grantConsentThenOpenCompanion()
        // A second client revokes consent at the gateway directly, so the app learns of it only
        // from the next reply.
        val guardianElsewhere = GatewayClient(host.gateway.url())
        assertTrue(guardianElsewhere.revokeConsent().ok)
        send("hello")
        compose.awaitText(t("cmk.state.consent_revoked.title"))
        // A revoked consent offers no retry, only a session reset. After consent is granted again,
        // the reset brings the reply to "hello".
        assertEquals(0, count(t("common.action.retry")))
        assertTrue(guardianElsewhere.grantConsent().ok)
        compose.tap(t("cmk.action.reset_session"))
        compose.awaitText("\"hello\"", substring = true)
    }

    @Test fun aReplyLandingAfterTheChildIsSwitchedStaysOutOfTheNextChat() {
        val controller = CmkController(GatewayClient(host.gateway.url()))
        val looper = shadowOf(Looper.getMainLooper())
        controller.send("hello", "companion")
        // Runs the main-thread work that the send queued.
        looper.idle()
        // Up to 5 s for the reply to be posted to the main thread, where it waits until the looper runs.
        for (i in 0 until 500) if (looper.isIdle) Thread.sleep(10) else break
        // To the other child and back: the reply still belongs to the chat that was cleared.
        controller.switchIdentity(); controller.switchIdentity()
        // Delivers the stale reply after the two switches. It must not reappear in the chat, and
        // the chat must end up idle and not busy.
        looper.idle()
        assertEquals(emptyList<CmkChatMessage>(), controller.messages)
        assertEquals(GatewayUiState.Idle to false, controller.chatState to controller.chatBusy)
    }

    @Test fun stoppedGatewayFailsAsOfflineAndHomeTurnsOffline() {
        grantConsentThenOpenCompanion()
        // Stopping the gateway makes the next send fail with the offline body and a retry offer.
        // Home also reports offline after a refresh, and its connection to-do reopens.
        host.gateway.stop()
        send("hello")
        compose.awaitText(t("common.state.offline.body"))
        compose.awaitText(t("common.action.retry"))
        nav(CmkTab.Home)
        compose.tap(t("cmk.gateway.refresh"))
        compose.awaitText(t("cmk.gateway.offline"))
        expectValue("cmk.home.todo.connection", t("cmk.home.todo.open"))
    }

    @Test fun categoryChipsFilterThePlaces() {
        host.launch("cmk_debug_tab" to "Explore")
        val chip = { key: String -> compose.onNode(hasText(t(key)) and isSelectable()) }
        chip("cmk.explore.category.all").assertIsSelected()
        // With the All chip selected, place p2 is listed once.
        assertEquals(1, count(t("cmk.explore.place.p2")))
        // The chips scroll sideways, so the page is scrolled to the title below them first.
        compose.awaitText(t("cmk.explore.saved.title")).performScrollTo()
        chip("cmk.explore.category.museums").performClick()
        chip("cmk.explore.category.museums").assertIsSelected()
        chip("cmk.explore.category.all").assertIsNotSelected()
        // Museums keeps p1 and p5 and hides p2.
        assertEquals(listOf(1, 0, 1), listOf("p1", "p2", "p5").map { count(t("cmk.explore.place.$it")) })
    }

    @Test fun ageButtonsMoveTheAgeBandAndFittingPlacesWithinFourToSeventeen() {
        host.launch("cmk_debug_tab" to "Explore")
        // A place fits when its name shows with a bullet prefix, which the tests assume marks the
        // fitting list. Exactly one such entry counts.
        val fits = { id: String -> count("• ${t("cmk.explore.place.$id")}") == 1 }
        // Checks the age label as "<age> · <band>".
        fun age(n: Int, band: String) = expectValue("cmk.explore.age.label", "$n · ${t("cmk.explore.age.$band")}")
        age(10, "middle")
        compose.tap(t("cmk.explore.age.younger_action")); age(9, "middle")
        // 9 is still middle and 8 is younger, so the band changes between 9 and 8.
        compose.tap(t("cmk.explore.age.younger_action")); age(8, "younger")
        assertEquals(listOf(true, false), listOf(fits("p3"), fits("p5")))
        // 8 + 4 = 12 is still middle, and 13 is older.
        repeat(4) { compose.tap(t("cmk.explore.age.older_action")) }; age(12, "middle")
        compose.tap(t("cmk.explore.age.older_action")); age(13, "older")
        assertEquals(listOf(false, true), listOf(fits("p1"), fits("p3")))
        // From 13, four taps reach 17 and the other two stay at 17. From 17, thirteen taps reach 4
        // and the fourteenth stays at 4.
        repeat(6) { compose.tap(t("cmk.explore.age.older_action")) }; age(17, "older")
        repeat(14) { compose.tap(t("cmk.explore.age.younger_action")) }; age(4, "younger")
        assertEquals(listOf(true, false), listOf(fits("p6"), fits("p4")))
    }

    @Test fun savedPlaceStaysSavedAfterRecreateAndCanBeRemoved() {
        val scenario = host.launch("cmk_debug_tab" to "Explore")
        compose.tap(t("cmk.explore.saved.add"))
        // A saved place shows twice, once in the list and once in the saved section. It stays
        // saved after the activity is recreated.
        assertEquals(2, count(t("cmk.explore.place.p1")))
        scenario.recreate()
        compose.awaitText(t("cmk.explore.saved.remove"))
        assertEquals(2, count(t("cmk.explore.place.p1")))
        compose.tap(t("cmk.explore.saved.remove"))
        compose.awaitText(t("cmk.explore.saved.empty"))
    }

    @Test fun detailShowsSummaryCategoryAgesAndAvailability() {
        host.launch("cmk_debug_tab" to "Explore")
        // The second detail button opens place p2.
        compose.onAllNodes(hasText(t("cmk.explore.detail.action")))[1].performScrollTo().performClick()
        compose.awaitText(t("cmk.explore.detail.p2.summary"))
        expectValue("cmk.explore.detail.category", t("cmk.explore.category.nature"))
        expectValue("cmk.explore.detail.ages", "4–17")
        expectValue("cmk.explore.detail.availability", t("cmk.explore.detail.availability.cached"))
        compose.tap(t("cmk.explore.detail.close"))
        assertEquals(0, count(t("cmk.explore.detail.p2.summary")))
    }

    @Test fun missionOpensCompanionWithItsPromptAndCountsAMission() {
        host.launch("cmk_debug_tab" to "Explore")
        compose.tap(t("cmk.explore.mission.action"))
        compose.onNode(hasText(t(CmkTab.Companion.key)) and isSelectable()).assertIsSelected()
        // The mission fills in the chat field with its prompt instead of sending it. The mission
        // counter still moves to 1/5.
        compose.waitUntil(10_000) { fieldText() == t("cmk.explore.mission.prompt") }
        nav(CmkTab.Home)
        expectValue("cmk.grow.goal.missions", "${t("cmk.grow.goal.in_progress")} 1/5")
    }
}
