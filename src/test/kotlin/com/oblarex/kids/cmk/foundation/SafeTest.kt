/*
 * Launches the app on the Safe tab at a fixed screen size and checks posture, reports, events,
 * notifications, reviews, the emergency card, family settings, clearing and SOS through the UI. To
 * set up or check state that sits behind the UI, the tests also use ParentGateStore, ReportStore
 * and a GatewayClient on the host's gateway. nextTo reads a row's value or control from the
 * semantics sibling drawn after its label. Scenarios closed with use end before the next launch,
 * so only one activity is checked at a time.
 */
package com.oblarex.kids.cmk.foundation

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.stubs.GatewayStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Safe tab's jobs through the launched app, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SafeTest {
    @get:Rule(order = 0) val host = CmkTestHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val safe = "cmk_debug_tab" to "Safe"
    private val seed = "cmk_debug_seed" to true
    /**
     * Launch extras given as key-value pairs. seed fills in sample data, and guardian opens the
     * tab in the guardian role.
     */
    private val guardian = "cmk_debug_role_guardian" to true
    private fun t(key: String) = host.t(key)
    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /** The node drawn right after the one showing [label] (a row's value or switch). */
    private fun nextTo(label: String): SemanticsNodeInteraction {
        val node = compose.awaitText(label).fetchSemanticsNode()
        val siblings = node.parent!!.children
        // Throws if the label is its parent's last child. Matching by id below pins the
        // interaction to that exact node.
        val id = siblings[siblings.indexOfFirst { it.id == node.id } + 1].id
        return compose.onNode(SemanticsMatcher("node $id") { it.id == id })
    }

    private fun valueOf(label: String) =
        nextTo(label).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString { it.text }

    /**
     * The report details field is the only node with a set-text action. Replacement overwrites, so
     * each call sets the whole note.
     */
    private fun details(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test fun postureFollowsThePinConsentAndTheGateway() {
        // With no PIN and no consent, the posture is at risk.
        host.launch(safe).use { compose.awaitText(t("cmk.safety.posture.at_risk.title")) }
        // A parent has set the PIN (the keystore stand-in binds the device) and consent is active.
        ParentGateStore(ApplicationProvider.getApplicationContext()).setPin("2468")
        GatewayClient(host.gateway.url()).grantConsent()
        host.launch(safe)
        compose.awaitText(t("cmk.safety.posture.protected.title"))
        host.gateway.stop()
        compose.tap(t("cmk.safety.review.refresh"))
        // After the gateway stops, a refresh drops the posture to Attention, shows the check
        // action and shows the offline banner.
        compose.awaitText(t("cmk.safety.posture.attention.title"))
        compose.awaitText(t("cmk.safety.posture.action.check"))
        compose.awaitText(t("cmk.safety.network.offline.title"))
    }

    @Test fun reportIsRecordedOnTheDeviceOnceAndARepeatIsBlocked() {
        host.launch(safe)
        val submit = t("cmk.safe.report.submit")
        val bullying = t("cmk.safety.report.category.bullying")
        val recorded = t("cmk.safety.event.report_recorded.title")
        compose.tap(t("cmk.safe.report.open"))
        details("  ab  ")
        // With no category chosen, a short padded note leaves submit disabled.
        compose.awaitText(submit).assertIsNotEnabled()
        compose.tap(bullying)
        details("  I was called names  ")
        compose.tap(submit)
        // One security event and one notification, both titled by the event kind.
        assertEquals(2, count(recorded))
        assertEquals("1", valueOf(t("cmk.safety.notifications.unread")))
        // The bullying row shows the status text for a report recorded on the device.
        assertEquals(t(ReportPolicy.statusKey(ReportStatus.RecordedLocally)), valueOf(bullying))
        assertEquals(t("cmk.safety.report.status.recorded"), valueOf(bullying))

        compose.tap(t("cmk.safe.report.open"))
        // Once whitespace is collapsed, this reads the same as the first note, so the submission
        // is refused as a duplicate and neither the count nor the unread value changes.
        details("I was called   names")
        compose.tap(submit)
        compose.awaitText(t("cmk.safe.report.duplicate"))
        assertEquals(2, count(recorded))
        assertEquals("1", valueOf(t("cmk.safety.notifications.unread")))
    }

    @Test fun securityEventsAreAcknowledgedOneByOneAndAll() {
        host.launch(safe, seed)
        val ack = t("cmk.safety.events.ack")
        compose.awaitText(ack)
        // The seed gives four events to acknowledge.
        assertEquals(4, count(ack))
        compose.tap(ack)
        assertEquals(3, count(ack))
        compose.tap(t("cmk.safety.events.ack_all"))
        assertEquals(0, count(ack))
        assertEquals(0, count(t("cmk.safety.events.ack_all")))
    }

    @Test fun notificationsAreMarkedReadOneByOneAndAll() {
        host.launch(safe, seed)
        val unread = t("cmk.safety.notifications.unread")
        // Four seeded notifications start unread, and each mark-read button goes once it has been
        // used.
        assertEquals("4", valueOf(unread))
        compose.tap(t("cmk.safety.notifications.mark_read"))
        assertEquals("3", valueOf(unread))
        assertEquals(3, count(t("cmk.safety.notifications.mark_read")))
        compose.tap(t("cmk.safety.notifications.mark_all"))
        assertEquals("0", valueOf(unread))
        assertEquals(0, count(t("cmk.safety.notifications.mark_read")))
    }

    @Test fun aGuardianReviewsAndFlagsEventsWhileAChildSeesTheNote() {
        val pending = t("cmk.safety.review.pending_count")
        val review = t("cmk.safety.review.action.review")
        host.launch(safe, seed).use {
            compose.awaitText(t("cmk.safety.review.guardian_only"))
            assertEquals("4", valueOf(pending))
            // A child sees the pending count but no review buttons.
            assertEquals(0, count(review))
        }
        host.launch(safe, guardian)
        assertEquals("4", valueOf(pending))
        assertEquals(4, count(t("cmk.safety.review.pending")))
        compose.tap(review)
        assertEquals(1, count(t("cmk.safety.review.reviewed")))
        // Reviewing the first row leaves three pending.
        assertEquals("3", valueOf(pending))
        // The first row (checked) still offers Flag; the second row's Flag is the next one.
        compose.onAllNodes(hasText(t("cmk.safety.review.action.escalate")))[1].performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(1, count(t("cmk.safety.review.escalated")))
        assertEquals(2, count(t("cmk.safety.review.pending")))
        // The flagged row leaves the pending label but still counts as pending, so the count stays
        // at 3.
        assertEquals("3", valueOf(pending))
    }

    @Test fun emergencyCardFollowsTheLocaleRegion() {
        mapOf("ja-JP" to "JP", "zh-Hant" to "TW", "en" to "GLOBAL").forEach { (tag, region) ->
            val i18n = KidsI18n(ApplicationProvider.getApplicationContext(), tag)
            host.launch(safe, "cmk_debug_locale" to tag).use {
                // The tag is the assertion message, so a failure names the locale.
                assertEquals(tag, region, valueOf(i18n.t("cmk.safe.emergency.region")))
                compose.awaitText(i18n.t("cmk.safe.emergency.not_configured.title"))
            }
        }
    }

    @Test fun familySettingsAreLockedForAChildAndSentByAGuardian() {
        val notifications = t("cmk.family.settings.notifications")
        val daily = t("cmk.family.settings.cadence.daily")
        host.launch(safe).use {
            // For a child, both switches and the cadence choice are disabled.
            nextTo(notifications).assertIsNotEnabled()
            nextTo(t("cmk.family.settings.safety_alerts")).assertIsNotEnabled()
            compose.awaitText(daily).assertIsNotEnabled()
        }
        val gateway = GatewayClient(host.gateway.url())
        // The gateway is set to Daily beforehand, so seeing Daily selected shows that the guardian
        // screen has loaded it.
        gateway.updateFoundationFamilySettingsOutcome(FamilySettings(reminderCadence = ReminderCadence.Daily))
        host.launch(safe, guardian)
        // The gateway's settings have loaded once Daily shows as chosen.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(daily) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        nextTo(notifications).performScrollTo().performClick()
        // Each change is polled at the gateway until it arrives. The final state must carry both
        // changes.
        compose.waitUntil(10_000) { gateway.foundationFamilySettingsOutcome().valueOrNull()?.notificationsEnabled == false }
        compose.tap(t("cmk.family.settings.cadence.weekly"))
        val sent = FamilySettings(notificationsEnabled = false, reminderCadence = ReminderCadence.Weekly)
        compose.waitUntil(10_000) { gateway.foundationFamilySettingsOutcome().valueOrNull() == sent }
        nextTo(notifications).assertIsOff()
    }

    @Test fun clearingReportsAsksOnceMoreThenRemovesThem() {
        host.launch(safe, seed)
        val store = ReportStore(ApplicationProvider.getApplicationContext())
        val status = t("cmk.safety.report.status.recorded")
        compose.awaitText(status)
        compose.tap(t("cmk.safe.session.clear"))
        compose.awaitText(t("cmk.safety.clear.confirm.title"))
        // After the first tap, only a confirmation is shown and the stored report is still there.
        assertEquals(1, store.load().size)
        compose.tap(t("cmk.safe.session.clear"))
        assertEquals(0, count(status))
        assertEquals(0, count(t("cmk.safety.clear.confirm.title")))
        // The second tap removes the report from the screen and from the store.
        assertTrue(store.load().isEmpty())
    }

    @Test fun sosAsksThenAcknowledgesOnlyOnConfirm() {
        host.launch(safe)
        val ask = t("cmk.safe.sos.confirm.title")
        compose.tap(t("cmk.safe.sos.open"))
        compose.awaitText(ask)
        compose.tap(t("cmk.safe.sos.cancel"))
        assertEquals(0, count(ask))
        // Cancelling closes the dialog without acknowledging. Only the confirm action leads to the
        // acknowledged text.
        assertEquals(0, count(t("cmk.safe.sos.acknowledged")))
        compose.tap(t("cmk.safe.sos.open"))
        compose.tap(t("cmk.safe.sos.confirm.action"))
        assertEquals(0, count(ask))
        compose.awaitText(t("cmk.safe.sos.acknowledged"))
    }

    @Test fun debugPanelsOpenTheSosDialogAndAPrefilledReport() {
        host.launch(safe, "cmk_debug_panel" to "sos").use { compose.awaitText(t("cmk.safe.sos.confirm.title")) }
        host.launch(safe, "cmk_debug_panel" to "report").use {
            val field = compose.onNode(hasSetTextAction()).fetchSemanticsNode()
            // The report panel opens with a non-blank prefilled note, and submit is enabled.
            assertTrue(field.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty().isNotBlank())
            compose.awaitText(t("cmk.safe.report.submit")).assertIsEnabled()
        }
    }

    @Test fun offlineBannerRetryCallsTheFoundationAgain() {
        // The port is kept so that the restarted gateway listens on the same address the app
        // already uses.
        val port = host.gateway.url().substringAfterLast(':').toInt()
        host.gateway.stop()
        host.launch(safe)
        compose.awaitText(t("cmk.safety.network.offline.title"))
        host.gateway = GatewayStub.start(port)
        // A consent change leaves a security event at the gateway for the next foundation load.
        GatewayClient(host.gateway.url()).grantConsent()
        compose.tap(t("common.action.retry"))
        compose.awaitText(t("cmk.safety.events.foundation_mock"))
        compose.waitUntil(10_000) { count(t("cmk.safety.network.offline.title")) == 0 }
    }
}
