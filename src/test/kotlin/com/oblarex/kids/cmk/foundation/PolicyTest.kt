/*
 * Runs plain JVM unit tests, without a runner, against the app's policy objects. Each test feeds
 * fixed inputs and pins the values at and around each boundary.
 */
package com.oblarex.kids.cmk.foundation

import com.oblarex.kids.cmk.foundation.ui.CmkStateText
import com.oblarex.kids.cmk.foundation.ui.GrowGoal
import com.oblarex.kids.cmk.foundation.ui.PinHasher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the app's jobs rest on, each group where a real fault would show. */
class PolicyTest {
    private fun event(id: String, kind: SecurityEventKind) =
        SecurityEvent(id, kind, SecurityEventPolicy.severityFor(kind), 0L)

    @Test
    fun reportNotesAreSanitizedAndRepeatsAreBlockedInsideTheWindow() {
        // Leading and trailing whitespace is dropped, and each inner run of whitespace becomes one
        // space.
        assertEquals("a b c", ReportPolicy.sanitize("  a\n\tb   c "))
        assertEquals(ReportPolicy.MAX_NOTE_LEN, ReportPolicy.sanitize("x".repeat(300)).length)
        val guard = SubmissionGuard()
        assertTrue(guard.tryClaim("Bullying:hi", 0))
        // The same key is refused at 29,999 ms and claimable again at 30,000 ms, while a different
        // key is free at any time.
        assertFalse(guard.tryClaim("Bullying:hi", 29_999))
        assertTrue(guard.tryClaim("Contact:hi", 29_999))
        assertTrue(guard.tryClaim("Bullying:hi", 30_000))
    }

    @Test
    fun fullLogsDropTheOldestNonCriticalEntryFirst() {
        val log = SecurityEventLog(maxEntries = 2)
        log.add(event("revoked", SecurityEventKind.ConsentRevoked))
        log.add(event("granted", SecurityEventKind.ConsentGranted))
        val kept = log.add(event("report", SecurityEventKind.ReportRecorded))
        // With room for two, the third add drops "granted" and keeps "revoked". The list is
        // returned newest first.
        assertEquals(listOf("report", "revoked"), kept.map { it.id })
        assertEquals(listOf(false, true), log.acknowledge("revoked").map { it.acknowledged })

        val history = SecurityNotificationHistory(maxEntries = 1)
        history.add(SecurityNotification("n1", "revoked", SecurityEventKind.ConsentRevoked, SecurityEventSeverity.Critical, 0))
        // With room for one, adding n2 drops n1 even though n1 is Critical.
        assertEquals(listOf("n1"), history.add(SecurityNotification("n2", "e", SecurityEventKind.SosHeld, SecurityEventSeverity.Warning, 1)).map { it.id })
    }

    @Test
    fun postureTakesTheFirstFailingSignalInPriorityOrder() {
        val green = SafetySignals(guardianLinked = true, consentActive = true, deviceClean = true, online = true, foundationConnected = true)
        assertEquals(SafetyPostureLevel.Protected, SafetyPosturePolicy.level(green))
        assertEquals(SafetyPostureLevel.AtRisk, SafetyPosturePolicy.level(SafetySignals(false, false, false, false, false)))
        // Only the foundation being down turns Protected into Attention.
        assertEquals(SafetyPostureLevel.Attention, SafetyPosturePolicy.level(green.copy(foundationConnected = false)))
        assertNull(SafetyPosturePolicy.actionKey(SafetyPostureLevel.Protected))
    }

    @Test
    fun gatewayResultsMapToStatesWithTheirRetryAndResetOffers() {
        fun state(error: String?, status: Int) = GatewayStateMapper.map(GatewayChatResult(false, status, null, null, error))
        // A successful result maps to Success("mock", "") and ignores the error text.
        assertEquals(GatewayUiState.Success("mock", ""), GatewayStateMapper.map(GatewayChatResult(true, 200, null, null, "ignored")))
        assertTrue(CmkStateText.retryable(state("offline", -1)))
        val consent = state("consent_not_active", 403)
        assertEquals(GatewayUiState.ConsentRevoked, consent)
        assertFalse(CmkStateText.retryable(consent))
        // A consent error cannot be retried, an expired session can be reset, and an unknown error
        // is retryable on 503 but not on 400.
        assertTrue(CmkStateText.sessionResettable(state("session_expired", 401)))
        assertTrue(CmkStateText.retryable(state("whatever", 503)))
        assertFalse(CmkStateText.retryable(state("whatever", 400)))
        assertEquals("cmk.state.cross_family.title", CmkStateText.titleKey(state("cross_family_denied", 403)))
    }

    @Test
    fun chatRetriesStopAtTheLastAttemptAndOnNonRetryableErrors() {
        val unavailable = GatewayChatResult(false, 503, null, null, null)
        assertTrue(GatewayRetryPolicy.shouldRetry(unavailable, attempt = 1))
        // A retry follows attempt 1 but not attempt 2. A 429 rate limit is never retried, not even
        // at attempt 0.
        assertFalse(GatewayRetryPolicy.shouldRetry(unavailable, attempt = 2))
        assertFalse(GatewayRetryPolicy.shouldRetry(unavailable.copy(statusCode = 429, error = "rate_limited"), attempt = 0))
        // 400 and 800 ms double per attempt. Attempt 5 gives 4,000 where doubling would give
        // 12,800, so a cap applies. A 45 s Retry-After is cut to 30,000 ms.
        assertEquals(listOf(400L, 800L, 4_000L), listOf(0, 1, 5).map { GatewayRetryPolicy.backoffMillis(it) })
        assertEquals(30_000L, GatewayRetryPolicy.backoffMillis(0, retryAfterSec = 45))
    }

    @Test
    fun foundationBodiesOffTheRecordedShapeAreRejected() {
        assertNull(FoundationContracts.parseAuthorization("""{"source":"local-fixture","childProfileId":"c"}"""))
        assertNull(FoundationContracts.parseAuthorization("""{"source":"server","childProfileId":"c","guardianAuthorized":true}"""))
        val oneBadMember = """{"members":[{"source":"local-fixture","memberId":"m","role":"guardian","status":"active","displayNameKey":"k"},{"source":"local-fixture","memberId":"x","role":"pet","status":"active","displayNameKey":"k"}]}"""
        // One member with an unknown role rejects the whole list.
        assertNull(FoundationContracts.parseFamilyMembers(oneBadMember))
        // An empty JSON object that fails to parse becomes Malformed with the status 200 kept.
        assertEquals(FoundationOutcome.Err(FoundationFailure.Malformed, 200), FoundationOutcome.Ok("{}").mapParsed(FoundationContracts::parseGuardianship))
        assertEquals(
            listOf(FoundationFailure.NotFound, FoundationFailure.Malformed, FoundationFailure.ServerError),
            listOf(404, 418, 503).map(FoundationFailureMapper::fromStatus),
        )
        assertTrue(FoundationFailureMapper.isRetryable(FoundationFailure.Offline))
        assertFalse(FoundationFailureMapper.isRetryable(FoundationFailure.Unauthorized))
    }

    @Test
    fun localeTagsMapToTheSupportedOnesAndRegions() {
        assertEquals(listOf("zh-Hant", "zh-Hans", "en", "ja-JP"), listOf("zh-TW", "zh-CN", "en-GB", "fr-FR").map(LocaleController::fromSystemTag))
        // An unknown tag moves to "en", and "zh-Hant" is followed by "ja-JP".
        assertEquals("en", LocaleController.next("xx"))
        assertEquals("ja-JP", LocaleController.next("zh-Hant"))
        assertEquals(listOf("JP", "TW", "CN", "GLOBAL"), listOf("ja-JP", "zh-Hant", "zh-Hans", "en").map(EmergencyResourceRegistry::regionCodeForLocale))
    }

    @Test
    fun deviceSignalsAreNormalisedBeforeTheVerdict() {
        // [" su_binary", "su_binary", ""] is trimmed, stripped of blanks and de-duplicated to
        // ["su_binary"].
        val verdict = DeviceSecurityPolicy.classify(listOf(" su_binary", "su_binary", ""))
        assertEquals(listOf("su_binary"), verdict.signals)
        assertTrue(DeviceSecurityPolicy.requiresWarning(verdict))
        // A list with only blank signals is Clean.
        assertEquals(DeviceIntegrity.Clean, DeviceSecurityPolicy.classify(listOf(" ")))
    }

    @Test
    fun growProgressCountsEachGoalUpToItsTarget() {
        assertEquals(67, GrowGoal.percent(CmkProgress(messages = 20, missions = 0, sessions = 7)))
        // 10 messages meet the first goal. 4 missions and no sessions meet neither of the other
        // two goals.
        val goals = GrowGoalPolicy.weeklyGoals(CmkProgress(messages = 10, missions = 4))
        assertEquals(listOf(true, false, false), goals.map(GrowGoalPolicy::isComplete))
    }

    @Test
    fun idleGuardianSessionRelocksAtFifteenMinutes() {
        // Relock happens at 900,000 ms idle, not at 899,999. A time before the last activity never
        // relocks.
        assertFalse(GuardianSessionPolicy.shouldRelock(1_000, 1_000 + 899_999))
        assertTrue(GuardianSessionPolicy.shouldRelock(1_000, 1_000 + 900_000))
        assertFalse(GuardianSessionPolicy.shouldRelock(5_000, 1_000))
        // The 1 ms left rounds up to 1 s. In the same way, 1,001 ms left of a 10 s TTL gives 2 s,
        // and the TTL expires exactly at 10,000 ms.
        assertEquals(1L, GuardianSessionPolicy.remainingIdleSec(0, 899_999))
        assertEquals(2, SessionTtl.remainingSec(0, 10, 8_999))
        assertTrue(SessionTtl.isExpired(0, 10, 10_000))
    }

    @Test
    fun childViewersSeeMinimizedMembersAndNoGuardianControls() {
        assertTrue(FamilyPermissionPolicy.isFailClosed())
        val member = FamilyMember("m1", FamilyMemberRole.Guardian, "cmk.family.member.guardian", FamilyMemberStatus.Active)
        // A child viewer sees the hidden-name key and no family-settings capability, even for an
        // authorized guardian.
        val detail = FamilyMemberDetailPolicy.detail(FamilyMemberRole.Child, member, AuthorizationStatus.Authorized)
        assertEquals("cmk.family.member.hidden", FamilyMemberDetailPolicy.displayNameKey(detail))
        assertFalse(FamilyCapability.ManageFamilySettings in detail.capabilities)
    }

    @Test
    fun reviewsRecordTheirTimeUntilResetAndCountPending() {
        val reviewed = SecurityReviewLedger.apply(emptyMap(), "e1", GuardianReviewAction.Review, 42)
        assertEquals(42L, reviewed["e1"]?.reviewedAtMillis)
        // Reset clears the review time, so the entry is no longer reviewed.
        assertNull(SecurityReviewLedger.apply(reviewed, "e1", GuardianReviewAction.Reset, 50)["e1"]?.reviewedAtMillis)
        val escalated = SecurityReviewLedger.apply(reviewed, "e2", GuardianReviewAction.Escalate, 60)
        // e2 is escalated and e3 has no entry. Both count as pending, while the reviewed e1 does
        // not, so the count is 2.
        assertEquals(2, SecurityReviewLedger.pendingCount(escalated, listOf("e1", "e2", "e3")))
    }

    @Test
    fun pinHashesVerifyOnlyTheirPin() {
        val stored = PinHasher.hash("2468", PinHasher.newSalt())
        assertTrue(PinHasher.verify("2468", stored))
        assertFalse(PinHasher.verify("2469", stored))
        // Changing the algorithm prefix in the stored string makes verification fail even for the
        // right PIN.
        assertFalse(PinHasher.verify("2468", stored.replace("pbkdf2-sha256$", "pbkdf2-sha1$")))
        // The expected legacy value is the lowercase hex SHA-256 of the salt followed by the PIN.
        val legacy = java.security.MessageDigest.getInstance("SHA-256").digest("salt2468".toByteArray()).joinToString("") { "%02x".format(it) }
        assertTrue(PinHasher.verifyLegacySha256("2468", "salt", legacy))
    }
}
