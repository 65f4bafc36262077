/*
 * Runs the launched app under Robolectric to check the parent gate's PIN setup, verification and
 * lockout, the guardian page's rows and actions, and back and idle-relock navigation; it also
 * checks ParentGatePolicy and CmkController directly. CmkTestHost supplies a fresh gateway stub
 * and closes every activity it launched. The compose rule finds and taps nodes by translated text
 * from host.t. Lockout and idle tests move time by advancing both the Robolectric wall clock and
 * the compose main clock.
 */
package com.oblarex.kids.cmk.foundation

import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.oblarex.kids.cmk.foundation.ui.CmkController
import com.oblarex.kids.cmk.foundation.ui.CmkTab
import com.oblarex.kids.cmk.foundation.ui.ParentGatePolicy
import com.oblarex.kids.cmk.foundation.ui.ParentGateState
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

/**
 * The parent gate and the guardian page through the launched app. The app package is instrumented
 * so its System.currentTimeMillis() is Robolectric's clock, which moves only when a test moves it.
 * The screen is phone-sized, so the whole PIN keypad shows without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", instrumentedPackages = ["com.oblarex.kids.cmk.foundation"])
class GuardianTest {
    @get:Rule(order = 0) val host = CmkTestHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private fun t(key: String) = host.t(key)
    /**
     * Checks once without waiting, so it suits asserting that something is absent.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Opens the guardian page once its identity, consent and family loads have landed: a load
     * landing later moves the buttons below it between a scroll and a tap, and the family load
     * overwrites settings changed before it.
     */
    private fun guardian() = host.launch("cmk_debug_guardian" to true).also {
        // Each awaitText waits up to 10 s, one after another, for each of the four loads to show.
        listOf(t("cmk.guardian.role.title"), "android-synth-child-a", t("cmk.consent.inactive"), t("cmk.family.member.detail.action"))
            .forEach { compose.awaitText(it) }
    }

    private fun openGate() {
        // The gate opens from the node described by the guardian title that also takes clicks.
        compose.onNode(hasContentDescription(t("cmk.family.guardian.title")) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    private fun enter(pin: String, confirmKey: String) {
        // Each digit is a keypad button, picked by its digit text plus a click action, so other
        // text showing the same digit is not matched.
        pin.forEach { compose.onNode(hasText("$it") and hasClickAction()).performClick() }
        compose.tap(t(confirmKey))
    }

    private fun createPin(pin: String) {
        // Setup takes the PIN twice, once with Next and once with Confirm, and it ends when the
        // guardian page shows.
        openGate(); enter(pin, "cmk.gate.next"); enter(pin, "cmk.gate.setup.confirm")
        compose.awaitText(t("cmk.guardian.role.title"))
    }

    /** The node after the first or last one showing [label]: a row's value or a switch. */
    private fun nextTo(label: String, first: Boolean = false): SemanticsNode {
        // The unmerged tree keeps a label and its value as separate nodes; by default the last
        // node with the label is used.
        val all = compose.onAllNodes(hasText(label), useUnmergedTree = true).fetchSemanticsNodes()
        val node = if (first) all[0] else all.last()
        val siblings = node.parent!!.children
        // Returns the sibling right after the label, so a label at index 2 of its parent gives the
        // node at index 3.
        return siblings[siblings.indexOfFirst { it.id == node.id } + 1]
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)

    private fun eventually(check: () -> Boolean) =
        runCatching { compose.waitUntil(10_000) { runCatching(check).getOrDefault(false) } }

    private fun assertRow(label: String, value: String, first: Boolean = false) {
        // All texts under the node are joined with a comma and space, so a value spread over
        // several texts must be matched in that form.
        val shown = { texts(nextTo(label, first)).joinToString() }
        eventually { shown() == value }
        assertEquals(label, value, shown())
    }

    /**
     * Requiring Role.Tab keeps other text that equals the tab's name from matching.
     */
    private fun nav(tab: CmkTab) = hasText(t(tab.key)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
    private fun assertTab(tab: CmkTab) = compose.onNode(nav(tab) and isSelected()).assertExists()
    private fun openTab(tab: CmkTab) = compose.onNode(nav(tab)).performClick().also { compose.waitForIdle() }
    private fun back(app: ActivityScenario<MainActivity>) {
        // Back goes through the activity's back dispatcher, as a system back press would.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test fun firstUseCreatesAndConfirmsAPinThenOpensTheGuardianPage() {
        host.launch()
        openGate()
        compose.awaitText(t("cmk.gate.setup.title"))
        enter("1234", "cmk.gate.next")
        // A different second entry, 1243, stays on setup with a mismatch message and no guardian
        // page.
        enter("1243", "cmk.gate.setup.confirm")
        compose.awaitText(t("cmk.gate.pin_mismatch"))
        assertFalse(shows(t("cmk.guardian.role.title")))
        enter("1234", "cmk.gate.setup.confirm")
        compose.awaitText(t("cmk.guardian.role.title"))
        compose.awaitText(t("cmk.role.guardian"))
        // A new store instance confirms the PIN was persisted, not just held by the screen.
        assertTrue(ParentGateStore(context).verify("1234"))
    }

    @Test fun laterOpenAsksForThePinAndRefusesAWrongOne() {
        ParentGateStore(context).setPin("2468")
        host.launch()
        openGate()
        compose.awaitText(t("cmk.gate.verify.title"))
        enter("1357", "cmk.gate.verify.confirm")
        compose.awaitText(t("cmk.gate.wrong_pin"))
        assertFalse(shows(t("cmk.guardian.role.title")))
        enter("2468", "cmk.gate.verify.confirm")
        compose.awaitText(t("cmk.guardian.role.title"))
    }

    @Test fun fifthWrongPinLocksTheGateAcrossReopenAndRelaunch() {
        ParentGateStore(context).setPin("2468")
        val first = host.launch()
        openGate()
        // Wrong entries one to four show 4 down to 1 attempts left, and the fifth wrong entry
        // locks the gate.
        for (left in 4 downTo 1) {
            enter("1111", "cmk.gate.verify.confirm")
            compose.awaitText(t("cmk.gate.attempts_left").replace("{n}", "$left"))
        }
        enter("1111", "cmk.gate.verify.confirm")
        compose.awaitText(t("cmk.gate.locked"))
        // A fresh lock shows 600 s remaining and a disabled keypad, checked here by the 2 key.
        val stillLocked = {
            compose.awaitText(t("cmk.gate.locked_seconds").replace("{s}", "600"))
            compose.onNode(hasText("2") and hasClickAction()).assertIsNotEnabled()
        }
        stillLocked()
        // Dismissing, reopening and relaunching all find the same lock, so the lock outlives both
        // the dialog and the activity.
        compose.tap(t("cmk.gate.dismiss_hint"))
        openGate()
        stillLocked()
        first.close()
        host.launch()
        openGate()
        stillLocked()
        // With the dialog left open, the gate opens again once the lock has run out.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(600))
        compose.mainClock.advanceTimeBy(1_000)
        enter("2468", "cmk.gate.verify.confirm")
        compose.awaitText(t("cmk.guardian.role.title"))
    }

    @Test fun parentGatePolicyEscalatesLockoutsUpToTheCapAndChecksThePinRule() {
        var state = ParentGateState()
        // Four failures at t = 1000 ms do not lock. The fifth locks until 1000 + 600000 = 601000,
        // raises the level to 1 and clears the failure count.
        repeat(4) { state = ParentGatePolicy.registerFailure(state, 1_000) }
        assertFalse(ParentGatePolicy.isLocked(state, 1_000))
        state = ParentGatePolicy.registerFailure(state, 1_000)
        assertEquals(ParentGateState(0, 601_000, 1), state)
        // The lock end is exclusive: the gate is locked at 600999 and open at 601000.
        assertTrue(ParentGatePolicy.isLocked(state, 600_999))
        assertFalse(ParentGatePolicy.isLocked(state, 601_000))
        // 601000 - 599999 = 1001 ms left, which rounds up to 2 s.
        assertEquals(2L, ParentGatePolicy.remainingLockSeconds(state, 599_999))
        // Five more failures after the lock ended lock for the level-1 duration: 700000 + 1200000
        // = 1900000, and the level becomes 2.
        repeat(5) { state = ParentGatePolicy.registerFailure(state, 700_000) }
        assertEquals(ParentGateState(0, 1_900_000, 2), state)
        // Durations double per level from 600 s, so level 5 is 600000 × 32 = 19200000. They stop
        // at 21600000 ms, which still holds at level 40.
        assertEquals(listOf(600_000L, 1_200_000L, 19_200_000L, 21_600_000L, 21_600_000L),
            listOf(0, 1, 5, 6, 40).map(ParentGatePolicy::lockDurationMillisForLevel))
        assertEquals(ParentGateState(), ParentGatePolicy.reset())
        // The four- and six-digit PINs pass, while three digits, seven digits and a PIN containing
        // a letter fail.
        assertEquals(listOf(true, true, false, false, false),
            listOf("1234", "123456", "123", "1234567", "12a4").map(ParentGatePolicy::isValidPin))
    }

    @Test fun guardianPageShowsDeviceBindingIntegrityAndTheKeystoreBoundPin() {
        // The debug extra makes the app log its keystore self-checks under CMK_DEBUG_KEYSTORE,
        // which the test checks at the end.
        host.launch("cmk_debug_keystore_check" to true)
        createPin("2580")
        assertRow(t("cmk.guardian.security.binding"), t("cmk.guardian.security.bound"))
        assertRow(t("cmk.guardian.security.integrity"), t("cmk.guardian.security.clean"))
        assertRow(t("cmk.guardian.policy.device_binding"), t("cmk.guardian.policy.device_binding.keystore"))
        // Exactly one log line, with both self-checks true.
        assertEquals(listOf("round_trip=true fail_closed=true"), ShadowLog.getLogsForTag("CMK_DEBUG_KEYSTORE").map { it.msg })
    }

    @Test fun switchingTheChildMovesTheFoundationIdentityAlong() {
        guardian()
        assertRow(t("cmk.guardian.child.profile"), "android-synth-child-a")
        assertRow(t("cmk.guardian.child.active"), t("cmk.identity.a"))
        // Switching moves from child a to child b, and the profile and age band rows follow.
        compose.tap(t("cmk.guardian.child.switch"))
        assertRow(t("cmk.guardian.child.active"), t("cmk.identity.b"))
        assertRow(t("cmk.guardian.child.profile"), "android-synth-child-b")
        assertRow(t("cmk.guardian.child.age_band"), "9-12")
    }

    @Test fun registeringThisDeviceShowsItsIdAndRecordsASecurityEvent() {
        // A known ANDROID_ID lets the registered device's id be matched exactly.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "cmk-test-device")
        val app = guardian()
        compose.tap(t("cmk.guardian.child.device.register"))
        assertRow(t("cmk.guardian.child.device"), "cmk-test-device")
        // Back leaves the guardian page, and the Safe tab then lists the registration as a
        // security event.
        back(app)
        openTab(CmkTab.Safe)
        compose.awaitText(t("cmk.safety.event.device_registered.title"))
    }

    @Test fun familyMembersAreListedAndAMembersDetailShowsRoleStatusApprovalAndCapabilities() {
        guardian()
        // The first node with the guardian label is checked, while the child row uses the default
        // last match.
        assertRow(t("cmk.family.member.guardian"), t("cmk.family.member.active"), first = true)
        assertRow(t("cmk.identity.a"), t("cmk.family.member.active"))
        // The second detail button belongs to the child, since members are listed guardian first.
        compose.onAllNodes(hasText(t("cmk.family.member.detail.action")))[1].apply { performScrollTo() }.performClick()
        assertRow(t("cmk.family.member.detail.name"), t("cmk.identity.a"))
        assertRow(t("cmk.family.member.detail.role"), t("cmk.family.member.role.child"))
        assertRow(t("cmk.family.member.detail.status"), t("cmk.family.member.active"))
        assertRow(t("cmk.family.member.detail.authorization"), t("cmk.family.authorization.pending"))
        // The capability row's value is the count of all FamilyCapability entries.
        assertRow(t("cmk.family.member.capability.title"), "${FamilyCapability.entries.size}")
        compose.awaitText(t("cmk.family.capability.manage_consent"))
    }

    @Test fun exportAndDeleteRequestsAreRecordedAndListed() {
        guardian()
        compose.tap(t("cmk.guardian.data.export.action"))
        compose.tap(t("cmk.guardian.data.delete.action"))
        assertRow(t("cmk.guardian.data.export.title"), t("cmk.dsar.status.recorded"))
        assertRow(t("cmk.guardian.data.delete.title"), t("cmk.dsar.status.recorded"))
        assertFalse(shows(t("cmk.guardian.data.requests.empty")))
    }

    @Test fun familySettingsChangedOnThePageAreKeptByTheGateway() {
        guardian()
        // A separate client reads what the gateway stub has kept, apart from the page.
        val gateway = GatewayClient(host.gateway.url())
        fun kept() = gateway.foundationFamilySettingsOutcome().valueOrNull()
        // The switch is matched by the id of the node that follows the notifications label in the
        // unmerged tree.
        val switch = nextTo(t("cmk.family.settings.notifications")).id
        compose.onNode(SemanticsMatcher("switch") { it.id == switch }, useUnmergedTree = true).apply { performScrollTo() }.performClick()
        eventually { kept()?.notificationsEnabled == false }
        compose.tap(t("cmk.family.settings.cadence.daily"))
        eventually { kept()?.reminderCadence == ReminderCadence.Daily }
        // Fields the test did not touch keep their defaults in the kept settings.
        assertEquals(FamilySettings(notificationsEnabled = false, reminderCadence = ReminderCadence.Daily), kept())
    }

    @Test fun anEarlierSettingsAnswerLandingLastKeepsTheLaterChange() {
        // A fake gateway echoes each settings PUT, holding the first until the test lets it go.
        val held = CountDownLatch(1); val release = CountDownLatch(1); val answered = AtomicInteger()
        // held trips on the first request, release lets that request finish, and answered counts
        // finished replies.
        val gateway = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        // A pooled executor lets the second PUT be answered while the first is still blocked.
        gateway.executor = Executors.newCachedThreadPool()
        gateway.createContext("/") { ex ->
            val body = JSONObject(ex.requestBody.reader().readText()).put("source", FoundationContracts.FIXTURE_SOURCE).toString()
            // Only the first request blocks, because held's count is 1 only until it is counted
            // down.
            if (held.count == 1L) { held.countDown(); release.await() }
            ex.sendResponseHeaders(200, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
            answered.incrementAndGet()
        }
        gateway.start()
        val looper = shadowOf(Looper.getMainLooper())
        // Polls up to 500 times at 10 ms while the answer is missing or nothing is queued on the
        // main looper, then runs whatever is queued.
        fun landed(answers: Int) {
            // Up to 5 s for the answer to be posted to the main thread; the app's clock stands still.
            for (i in 0 until 500) if (answered.get() < answers || looper.isIdle) Thread.sleep(10) else break
            looper.idle()
        }
        try {
            val controller = CmkController(GatewayClient("http://127.0.0.1:${gateway.address.port}"))
            // The first PUT is held. The second is sent after it and lands first in landed(1), so
            // the first answer lands last.
            controller.setNotificationsEnabled(false)
            assertTrue(held.await(5, TimeUnit.SECONDS))
            controller.setSafetyAlertsEnabled(false)
            looper.idle()
            landed(1)
            release.countDown()
            landed(2)
            // Both changes survive, so the late first answer did not overwrite the later change.
            assertEquals(FamilySettings(notificationsEnabled = false, safetyAlertsEnabled = false), controller.familySettings)
        } finally {
            release.countDown(); gateway.stop(0)
        }
    }

    @Test fun consentIsGrantedAndRevokedWithTwoTapsShowingTheResult() {
        guardian()
        val gateway = GatewayClient(host.gateway.url())
        // Revoke needs a confirmation step, and consent stays active while the dialog shows.
        compose.tap(t("cmk.guardian.consent.grant.action"))
        compose.awaitText(t("cmk.guardian.action.ok"))
        assertEquals(true, gateway.consentStatus().active)
        compose.tap(t("cmk.guardian.consent.revoke.action"))
        compose.awaitText(t("cmk.guardian.consent.revoke.confirm.title"))
        assertEquals(true, gateway.consentStatus().active)
        compose.tap(t("cmk.guardian.consent.revoke.confirm.action"))
        compose.awaitText(t("cmk.guardian.action.ok"))
        assertEquals(false, gateway.consentStatus().active)
        // The gateway refuses a second revoke; the banner shows its error code.
        compose.tap(t("cmk.guardian.consent.revoke.action"))
        compose.tap(t("cmk.guardian.consent.revoke.confirm.action"))
        compose.awaitText(t("cmk.guardian.action.failed"))
        compose.awaitText("consent_not_active")
    }

    @Test fun sessionShowsTheIdleTimeAndLockReturnsHomeInChildMode() {
        guardian()
        // The idle row shows 900 s, the fifteen-minute relock limit.
        assertRow(t("cmk.guardian.session.idle"), t("cmk.guardian.session.seconds").replace("{s}", "900"))
        compose.tap(t("cmk.guardian.session.lock"))
        assertTab(CmkTab.Home)
        compose.awaitText(t("cmk.role.child"))
        assertFalse(shows(t("cmk.guardian.role.title")))
    }

    @Test fun backClosesTheGateThenLeavesTheGuardianPageThenReturnsHome() {
        // The debug extra starts on the Safe tab. Back closes the gate and keeps the tab, back
        // from the guardian page returns to Home in child mode, and back from Explore returns
        // Home.
        val app = host.launch("cmk_debug_tab" to "Safe")
        openGate()
        compose.awaitText(t("cmk.gate.setup.title"))
        back(app)
        assertFalse(shows(t("cmk.gate.setup.title")))
        assertTab(CmkTab.Safe)
        createPin("1234")
        back(app)
        assertFalse(shows(t("cmk.guardian.role.title")))
        compose.awaitText(t("cmk.role.child"))
        assertTab(CmkTab.Home)
        openTab(CmkTab.Explore)
        back(app)
        assertTab(CmkTab.Home)
    }

    @Test fun idleGuardianSessionRelocksToHomeAfterFifteenMinutes() {
        guardian()
        // CmkApp checks every 10 s of the compose clock against the (Robolectric) wall clock.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15).minusSeconds(10))
        // The wall clock stops 10 s short of fifteen minutes, so this check keeps the page; ten
        // more seconds reach the limit, and the next check relocks.
        compose.mainClock.advanceTimeBy(10_000)
        assertTrue(shows(t("cmk.guardian.role.title")))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        compose.mainClock.advanceTimeBy(10_000)
        assertFalse(shows(t("cmk.guardian.role.title")))
        assertTab(CmkTab.Home)
        compose.awaitText(t("cmk.role.child"))
        // The relock is also recorded as a security event shown on the Safe tab.
        openTab(CmkTab.Safe)
        compose.awaitText(t("cmk.safety.event.session_relocked.title"))
    }
}
