package com.oblarex.kids.cmk.foundation

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.oblarex.kids.cmk.foundation.ui.CmkController
import com.oblarex.kids.cmk.stubs.GatewayStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the device keeps across restarts, and how each store treats rows it can't read. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun controllerRestoresEventsNotificationsAndReportsAfterARestart() {
        val gateway = GatewayStub.start(0)
        try {
            fun controller() = CmkController(
                client = GatewayClient(gateway.url()),
                securityEventStore = SecurityEventStore(context),
                reportStore = ReportStore(context),
                securityNotificationStore = SecurityNotificationStore(context),
            )
            val first = controller()
            first.recordSecurityEvent(SecurityEventKind.ConsentGranted)
            first.submitSafetyReport(ReportCategory.Bullying, "they took my ball")
            val restarted = controller()
            assertEquals(first.securityEvents, restarted.securityEvents)
            assertEquals(listOf(SecurityEventKind.ReportRecorded, SecurityEventKind.ConsentGranted), restarted.securityEvents.map { it.kind })
            assertEquals(2, restarted.unreadNotificationCount())
            assertEquals(ReportStatus.RecordedLocally, restarted.safetyReports.single().status)
        } finally {
            gateway.stop()
            // Compose applies these state writes from a main-looper message; run it before the
            // looper is reset, or Compose stays stalled for the later tests in this sandbox.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun unreadableRowsAreDroppedAndSeverityIsNeverLowered() {
        prefs("cmk_security_events").edit().putString("events",
            """[{"id":"a","kind":"ConsentRevoked","severity":"Info"},{"id":"b","kind":"Teleported"},{"kind":"SosHeld"}]""").commit()
        assertEquals(listOf("a" to SecurityEventSeverity.Critical), SecurityEventStore(context).load().map { it.id to it.severity })

        prefs("cmk_safety_reports").edit().putString("reports",
            """[{"id":"r","category":"Contact","status":"Sent"},{"id":"s","category":"Gossip"}]""").commit()
        assertEquals(listOf(ReportStatus.RecordedLocally), ReportStore(context).load().map { it.status })
        prefs("cmk_safety_reports").edit().putString("reports", "not json").commit()
        assertEquals(emptyList<SafetyReport>(), ReportStore(context).load())

        prefs("cmk_dsar").edit().putString("requests", """[{"id":"d","kind":"Shred"},{"id":"e","kind":"Export"}]""").commit()
        assertEquals(listOf("e"), DsarRequestStore(context).requests().map { it.id })

        prefs("cmk_guardian_reviews").edit().putString("reviews", """{"x":"Reviewed","y":"Lost"}""").commit()
        assertEquals(mapOf("x" to GuardianReviewState.Reviewed), GuardianReviewStore(context).load())
    }

    @Test
    fun storesKeepOnlyTheirBoundsAndForcedValues() {
        val reports = ReportStore(context, maxEntries = 2)
        (1..3).forEach { reports.add(ReportPolicy.record(ReportCategory.Contact, "note $it", it.toLong(), "r$it")) }
        assertEquals(listOf("r2", "r3"), reports.load().map { it.id })

        val settings = FamilySettingsStore(context).save(FamilySettings(reminderCadence = ReminderCadence.Daily, marketingEnabled = true))
        assertFalse(settings.marketingEnabled)
        assertEquals(settings, FamilySettingsStore(context).load())

        val explore = CmkExploreStore(context)
        explore.toggleSavedPlace("p1")
        assertEquals(emptySet<String>(), explore.toggleSavedPlace("p1"))

        val progress = CmkProgressStore(context)
        progress.recordMission()
        assertEquals(CmkProgress(missions = 1, sessions = 1), progress.recordSession())
        assertEquals(CmkProgress(), progress.reset())
    }

    @Test
    fun legacyPinIsVerifiedThenRewrittenInTheVersionedFormat() {
        val legacy = java.security.MessageDigest.getInstance("SHA-256").digest("salt1357".toByteArray()).joinToString("") { "%02x".format(it) }
        prefs("cmk_parent_gate").edit().putString("pin_hash", legacy).putString("pin_salt", "salt").commit()
        val gate = ParentGateStore(context)
        assertFalse(gate.verify("2468"))
        assertTrue(gate.verify("1357"))
        assertFalse(prefs("cmk_parent_gate").contains("pin_salt"))
        assertTrue(gate.verify("1357"))
    }
}
