/*
 * Drives GatewayClient over HTTP against a GatewayStub that starts on a free loopback port before
 * each test and stops after it, so consent, session, family and settings state never carries from
 * one test to the next. Chat results pass through GatewayStateMapper, so most chat checks compare
 * UI states rather than raw replies. Two tests use a hand-written HttpServer or a silent
 * ServerSocket instead, to get a failing first chat or a call that never answers.
 */
package com.oblarex.kids.cmk.foundation

import com.oblarex.kids.cmk.stubs.GatewayStub
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** GatewayClient against the in-process gateway stand-in on a free loopback port. */
class GatewayClientTest {
    private lateinit var stub: GatewayStub
    private lateinit var client: GatewayClient

    /**
     * Port 0 lets the system pick a free port, and the client is pointed at whatever URL the stub
     * reports.
     */
    @Before fun startStub() {
        stub = GatewayStub.start(0)
        client = GatewayClient(stub.url())
    }

    @After fun stopStub() = stub.stop()

    /**
     * Maps the raw chat result to the state the app would show; for example, a chat after a revoke
     * becomes GatewayUiState.ConsentRevoked.
     */
    private fun chat(text: String = "hello") = GatewayStateMapper.map(client.chatSynthetic(text, "companion"))

    @Test fun healthReportsTheMockProvider() {
        assertEquals(GatewayHealth(ok = true, provider = "mock", liveDeepSeek = false, credentialSource = "none", error = null), client.health())
    }

    @Test fun consentIsGrantedThenRevoked() {
        // A fresh stub reports no active consent, so the grant is what makes it active with an
        // expiry; the revoke then reports it inactive with revokedAt set.
        assertEquals(false, client.consentStatus().active)
        assertTrue(client.grantConsent().ok)
        val granted = client.consentStatus()
        assertEquals(true, granted.active)
        assertNotNull(granted.expiresAt)
        assertNull(granted.revokedAt)
        assertTrue(client.revokeConsent().ok)
        val revoked = client.consentStatus()
        assertEquals(false, revoked.active)
        assertNotNull(revoked.revokedAt)
    }

    @Test fun chatRepliesFromTheTextThenFailsOnConsentAfterRevoke() {
        client.grantConsent()
        val reply = chat("I saw a red kite") as GatewayUiState.Success
        assertEquals("mock", reply.provider)
        assertTrue(reply.message, reply.message.contains("I saw a red kite"))
        client.revokeConsent()
        assertEquals(GatewayUiState.ConsentRevoked, chat())
    }

    @Test fun expiredSessionIsBootstrappedAgain() {
        // A second stub whose session lasts one second, as the check of 1 s remaining below shows;
        // the 1.2 s sleep outlives it.
        val shortLived = GatewayStub.start(0, 1)
        try {
            client = GatewayClient(shortLived.url())
            assertNull(client.sessionSecondsRemaining())
            client.grantConsent()
            assertTrue(chat() is GatewayUiState.Success)
            assertEquals(1, client.sessionSecondsRemaining())
            Thread.sleep(1_200)
            // The stand-in answers 401 to the expired token, so this only passes on a new session.
            assertTrue(chat() is GatewayUiState.Success)
        } finally {
            shortLived.stop()
        }
    }

    @Test fun sessionForgottenByTheGatewayRecoversAfterReset() {
        client.grantConsent()
        assertTrue(chat() is GatewayUiState.Success)
        // Takes the port from the end of the URL, so a URL ending in :40123 gives 40123; the
        // restarted stub then listens where the client still points but does not know the client's
        // session.
        val port = stub.url().substringAfterLast(':').toInt()
        stub.stop()
        stub = GatewayStub.start(port)
        // Consent is granted again on the restarted stub. The chat still fails as SessionExpired
        // because the client holds the old session, and it succeeds only after resetSession clears
        // it.
        client.grantConsent()
        assertEquals(GatewayUiState.SessionExpired, chat())
        client.resetSession()
        assertNull(client.sessionSecondsRemaining())
        assertTrue(chat() is GatewayUiState.Success)
    }

    @Test fun guardianshipAndAuthorizationFollowConsent() {
        // Before any consent, guardianship is Pending and authorization is false; granting consent
        // turns both over.
        assertEquals(AuthorizationStatus.Pending, client.foundationGuardianshipOutcome().valueOrNull()?.authorizationStatus)
        assertEquals(false, client.foundationAuthorizationOutcome().valueOrNull()?.guardianAuthorized)
        client.grantConsent()
        val link = client.foundationGuardianshipOutcome().valueOrNull()!!
        assertEquals("cmk.family.relation.parent", link.relationKey)
        assertEquals(AuthorizationStatus.Authorized, link.authorizationStatus)
        assertEquals(true, client.foundationAuthorizationOutcome().valueOrNull()?.guardianAuthorized)
        val members = client.foundationFamilyMembersOutcome().valueOrNull()!!
        // Members come guardian first, then child, and the guardian is the member named by the
        // guardianship link.
        assertEquals(listOf(FamilyMemberRole.Guardian, FamilyMemberRole.Child), members.map { it.role })
        assertEquals(link.guardianMemberId, members[0].memberId)
    }

    @Test fun settingsUpdateIsKeptAndDrivesNotificationPreferences() {
        assertEquals(FamilySettingsPolicy.defaults(), client.foundationFamilySettingsOutcome().valueOrNull())
        val changed = FamilySettings(notificationsEnabled = true, safetyAlertsEnabled = false, reminderCadence = ReminderCadence.Off)
        assertEquals(FoundationOutcome.Ok(changed), client.updateFoundationFamilySettingsOutcome(changed))
        assertEquals(FoundationOutcome.Ok(changed), client.foundationFamilySettingsOutcome())
        // Notifications are on, yet with safety alerts off and the cadence Off, both preferences
        // checked come out false.
        val prefs = client.foundationNotificationPreferences()!!
        assertFalse(prefs.safetyAlerts)
        assertFalse(prefs.guardianDigest)
    }

    @Test fun deviceRegistrationShowsUpAmongSecurityEvents() {
        client.grantConsent()
        val device = client.registerFoundationDevice("tablet-1")!!
        assertEquals("tablet-1", device.deviceId)
        assertEquals("android-synth-child-a", device.childProfileId)
        val kinds = client.foundationSecurityEventsOutcome().valueOrNull()!!.map { it.kind }
        // Events are listed newest first: the registration made after the grant comes before it.
        assertEquals(listOf(SecurityEventKind.DeviceRegistered, SecurityEventKind.ConsentGranted), kinds)
    }

    @Test fun selectingAnotherChildSwitchesFamilyAndDropsTheSession() {
        client.grantConsent()
        assertTrue(chat() is GatewayUiState.Success)
        // Index 1 picks the second synthetic identity, and switching drops the session, so the
        // remaining time is null again.
        client.selectIdentity(1)
        assertNull(client.sessionSecondsRemaining())
        assertEquals("family-synth-b", client.foundationIdentity()?.familyId)
        assertEquals("cmk.identity.b", client.foundationFamilyMembersOutcome().valueOrNull()?.last()?.displayNameKey)
        // Consent is per child: the second child has none yet.
        assertEquals(false, client.consentStatus().active)
        assertEquals(GatewayUiState.ConsentRevoked, chat())
    }

    @Test fun stoppedGatewayIsOffline() {
        // With nothing listening, chat maps to Offline and health reports the error offline.
        // Foundation calls fail as Offline with -1 in place of an HTTP status, and the identity is
        // null.
        stub.stop()
        assertEquals(GatewayUiState.Offline, chat())
        assertEquals("offline", client.health().error)
        assertEquals(FoundationOutcome.Err(FoundationFailure.Offline, -1), client.foundationSecurityEventsOutcome())
        assertNull(client.foundationIdentity())
    }

    @Test fun errorStatusBecomesTheMappedFailure() {
        // Every request goes under a path the stub does not serve. Foundation calls therefore map
        // the 404 to NotFound, and chat reports status 404 with the error not_found.
        client = GatewayClient(stub.url() + "/no-such-prefix")
        assertEquals(FoundationOutcome.Err(FoundationFailure.NotFound, 404), client.foundationFamilySettingsOutcome())
        val result = client.chatSynthetic("hello", "companion")
        assertEquals(404 to "not_found", result.statusCode to result.error)
    }

    @Test fun transientChatFailureIsRetriedWithTheSameIdempotencyKey() {
        // The stand-in has no transient failures, so a fake gateway answers the first chat with 503.
        val keys = mutableListOf<String>()
        // Any path other than /v1/chat gets a session answer. The first chat gets 503 and later
        // ones succeed, and each chat's Idempotency-Key is recorded.
        val flaky = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        flaky.createContext("/") { ex ->
            val chat = ex.requestURI.path == "/v1/chat"
            if (chat) keys += ex.requestHeaders.getFirst("Idempotency-Key")
            val (status, body) = when {
                !chat -> 200 to """{"sessionToken":"t","ttlSec":60}"""
                keys.size == 1 -> 503 to """{"error":"provider_unavailable"}"""
                else -> 200 to """{"provider":"mock","message":"second try"}"""
            }
            ex.sendResponseHeaders(status, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        flaky.start()
        try {
            // A single chatSynthetic call has to retry on its own: two chats reach the server
            // carrying equal keys, and the reply to the second one is returned.
            val result = GatewayClient("http://127.0.0.1:${flaky.address.port}").chatSynthetic("hello", "companion")
            assertEquals("second try", result.message)
            assertEquals(2, keys.size)
            assertEquals(keys[0], keys[1])
        } finally {
            flaky.stop(0)
        }
    }

    @Test fun cancelEndsPendingAndNewFoundationCallsUntilResume() {
        // A listener that never answers keeps the call pending.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { silent ->
            val hanging = GatewayClient("http://127.0.0.1:${silent.localPort}")
            // Runs the call on its own thread so this thread can cancel it while it waits on the
            // listener.
            val pending = FutureTask { hanging.foundationFamilyMembersOutcome() }
            Thread(pending).start()
            // Gives the call time to start waiting before the cancel. The 2 s bound on get shows
            // that the cancel ends the call, rather than a timeout.
            Thread.sleep(300)
            hanging.cancelPendingFoundationCalls()
            assertEquals(FoundationOutcome.Err(FoundationFailure.Offline, -1), pending.get(2, TimeUnit.SECONDS))
        }
        // While calls are cancelled, new calls fail as Offline or return null at once, even though
        // the stub is running, until resumeFoundationCalls lifts it.
        client.cancelPendingFoundationCalls()
        assertEquals(FoundationOutcome.Err(FoundationFailure.Offline, -1), client.foundationGuardianshipOutcome())
        assertNull(client.registerFoundationDevice("tablet-1"))
        client.resumeFoundationCalls()
        // The cancelled registration never reached the gateway.
        assertEquals(FoundationOutcome.Ok(emptyList<SecurityEvent>()), client.foundationSecurityEventsOutcome())
    }
}
