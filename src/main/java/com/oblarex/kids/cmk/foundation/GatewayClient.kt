/*
 * Every request goes through call, which opens one HttpURLConnection against baseUrl and turns the
 * answer or the transport failure into a Reply. Health, consent and chat read that Reply's JSON
 * directly, while the family calls go through foundation, which wraps the body into a
 * FoundationOutcome. One lock guards the shared state: the selected identity, the kept chat
 * session, the cancel flag and the set of open foundation connections. A chat first needs a
 * session token, which is reused until SessionTtl reports it expired. After
 * cancelPendingFoundationCalls, resumeFoundationCalls must run before foundation calls reach the
 * gateway again.
 */
package com.oblarex.kids.cmk.foundation

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONObject

/**
 * Blocking HTTP/JSON client of the CMK gateway: health, consent, the synthetic companion chat and
 * the foundation family data, always for the active synthetic child of [ChildIdentityRegistry].
 * Call it off the main thread; it is safe to call from several threads.
 *
 * Transport failures come back as the error "offline" or "timeout" with status -1; foundation
 * calls end as [FoundationOutcome.Err] (or null for the fixture calls) and never throw.
 */
class GatewayClient(
    private val baseUrl: String = System.getProperty("cmk.gateway.url") ?: BuildConfig.GATEWAY_BASE_URL,
) {
    /**
     * Token plus the local time it was requested and the gateway's ttlSec; SessionTtl derives
     * expiry and the remaining seconds from these three values.
     */
    private class Session(val token: String, val issuedAtMillis: Long, val ttlSec: Int)

    /** One HTTP exchange; [transportError] is set (and [status] is -1) when no answer came. */
    private class Reply(
        val status: Int,
        val body: String = "",
        private val retryAfterHeader: Int? = null,
        val transportError: String? = null,
    ) {
        /**
         * Only 2xx counts; transport failures carry -1, so they are never ok.
         */
        val ok: Boolean get() = status in 200..299
        /**
         * Parsed once, on first access; an empty or non-JSON body makes JSONObject throw, and
         * runCatching turns that into null.
         */
        val json: JSONObject? by lazy { runCatching { JSONObject(body) }.getOrNull() }
        /**
         * A transport error wins over any "error" field; the body field goes through text, so JSON
         * null or "" become null.
         */
        val error: String? get() = transportError ?: json?.text("error")
        /**
         * The header (already parsed to whole seconds in call) wins over the body. The has check
         * keeps a missing key null instead of optInt's 0. E.g. header "5" gives 5 whatever the
         * body says; no header and body {"retryAfterSec":2} gives 2.
         */
        val retryAfterSec: Int? get() =
            retryAfterHeader ?: json?.takeIf { it.has("retryAfterSec") }?.optInt("retryAfterSec")
    }

    /**
     * Guards identity, session, foundationCancelled and openFoundationCalls; network I/O is done
     * outside it.
     */
    private val lock = Any()
    /**
     * Index 0 of the registry until selectIdentity picks another.
     */
    private var identity = ChildIdentityRegistry.at(0)
    private var session: Session? = null
    /**
     * Set by cancelPendingFoundationCalls and cleared by resumeFoundationCalls; while set, call
     * returns offline for every foundation request.
     */
    private var foundationCancelled = false
    /**
     * Connections of foundation calls in flight, kept so a cancel can disconnect them; call adds
     * and removes each one.
     */
    private val openFoundationCalls = mutableSetOf<HttpURLConnection>()

    /**
     * A non-2xx status or an unparseable body gives ok=false with the reply's error; on success
     * "ok" defaults to true when the field is absent.
     */
    fun health(): GatewayHealth {
        val reply = call("GET", "/health")
        val json = reply.json
        if (!reply.ok || json == null) return GatewayHealth(false, null, false, null, reply.error)
        return GatewayHealth(
            ok = json.optBoolean("ok", true),
            provider = json.text("provider"),
            liveDeepSeek = json.optBoolean("liveDeepSeek", false),
            credentialSource = json.text("credentialSource"),
            error = json.text("error"),
        )
    }

    /**
     * org.json's isNull is true for a missing key as well as JSON null, so active stays null in
     * both cases.
     */
    fun consentStatus(): GatewayConsentStatus {
        val reply = call("GET", childPath("consent"))
        val json = reply.json
        if (!reply.ok || json == null) return GatewayConsentStatus(false, null, null, null, reply.error)
        return GatewayConsentStatus(
            ok = true,
            active = if (json.isNull("active")) null else json.optBoolean("active"),
            expiresAt = json.text("expiresAt"),
            revokedAt = json.text("revokedAt"),
            error = null,
        )
    }

    /**
     * Grant and revoke reuse the chat result shape; provider and message are whatever the body
     * carries.
     */
    fun grantConsent(): GatewayChatResult = call("POST", childPath("consent/grant")).toChatResult()

    fun revokeConsent(): GatewayChatResult = call("POST", childPath("consent/revoke")).toChatResult()

    /** Sends one child message; every attempt carries the same idempotency key. */
    fun chatSynthetic(text: String, surface: String): GatewayChatResult {
        val key = GatewayRetryPolicy.newIdempotencyKey()
        // Attempt counts from 0 and is handed to GatewayRetryPolicy. The loop ends only when
        // shouldRetry says no.
        var attempt = 0
        while (true) {
            val result = chatOnce(text, surface, key)
            if (!GatewayRetryPolicy.shouldRetry(result, attempt)) return result
            // Blocks the calling thread for the backoff, taking the reply's retryAfterSec into
            // account.
            Thread.sleep(GatewayRetryPolicy.backoffMillis(attempt, result.retryAfterSec))
            attempt++
        }
    }

    private fun chatOnce(text: String, surface: String, key: String): GatewayChatResult {
        // Reuses the kept token or bootstraps one. A failed bootstrap, or a 2xx without
        // sessionToken, returns from chatOnce (let is inline) with ok=false;
        // "session_bootstrap_failed" is used only when the reply had no error. A bootstrapped
        // token is used for this message even if bootstrapSession did not keep it.
        val token = keptSessionToken() ?: bootstrapSession().let { reply ->
            reply.json?.text("sessionToken")?.takeIf { reply.ok }
                ?: return reply.toChatResult().copy(ok = false, error = reply.error ?: "session_bootstrap_failed")
        }
        val body = JSONObject().put("text", text).put("surface", surface)
        return call("POST", "/v1/chat", body, mapOf("Authorization" to "Bearer $token", "Idempotency-Key" to key))
            .toChatResult()
    }

    /**
     * An expired session yields null, so the caller bootstraps; the stale session is not cleared
     * here.
     */
    private fun keptSessionToken(): String? = synchronized(lock) {
        session?.takeIf { !SessionTtl.isExpired(it.issuedAtMillis, it.ttlSec, System.currentTimeMillis()) }?.token
    }

    /** Asks for a session of the active child and keeps it unless another child was selected meanwhile. */
    private fun bootstrapSession(): Reply {
        // The identity snapshot is taken under the lock, but the request runs outside it so other
        // threads are not held during I/O.
        val child = synchronized(lock) { identity }
        // Taken before the request, so the kept session never outlives the gateway's.
        val issuedAt = System.currentTimeMillis()
        val body = JSONObject().put("familyId", child.familyId).put("childProfileId", child.childProfileId)
        val reply = call("POST", "/v1/sessions", body)
        val token = reply.json?.text("sessionToken")
        // Kept only for a 2xx with a token. A missing ttlSec becomes 0 through optInt.
        if (reply.ok && token != null) synchronized(lock) {
            // If selectIdentity switched children while the request was in flight, the token is
            // returned for this one use but not stored.
            if (identity == child) session = Session(token, issuedAt, reply.json?.optInt("ttlSec") ?: 0)
        }
        return reply
    }

    /**
     * The next chat bootstraps a fresh session.
     */
    fun resetSession() {
        synchronized(lock) { session = null }
    }

    /**
     * Null when no session is kept, even an expired one is reported through SessionTtl.
     */
    fun sessionSecondsRemaining(): Int? = synchronized(lock) {
        session?.let { SessionTtl.remainingSec(it.issuedAtMillis, it.ttlSec, System.currentTimeMillis()) }
    }

    /**
     * Selecting the current identity again keeps the session; any other identity drops it, so the
     * next chat bootstraps for the new child.
     */
    fun selectIdentity(index: Int) {
        synchronized(lock) {
            val next = ChildIdentityRegistry.at(index)
            if (next != identity) { identity = next; session = null }
        }
    }

    fun identityCount(): Int = ChildIdentityRegistry.size()

    fun activeIdentity(): ChildIdentity = synchronized(lock) { identity }

    /**
     * The three fixture calls reduce the outcome to a nullable with valueOrNull, then parse the
     * body with FoundationFixture.
     */
    fun foundationIdentity(): FoundationFixture.Identity? =
        foundation("GET", childPath("identity")).valueOrNull()?.let(FoundationFixture::parseIdentity)

    fun foundationNotificationPreferences(): FoundationFixture.NotificationPreferences? =
        foundation("GET", childPath("notification-preferences")).valueOrNull()
            ?.let(FoundationFixture::parseNotificationPreferences)

    fun registerFoundationDevice(deviceId: String): FoundationFixture.DeviceRegistration? {
        // The platform is always sent as "android".
        val body = JSONObject().put("deviceId", deviceId).put("platform", "android")
        return foundation("POST", childPath("devices"), body).valueOrNull()?.let(FoundationFixture::parseDevice)
    }

    /**
     * The outcome calls keep the failure kind and status; mapParsed applies the parser to the raw
     * body.
     */
    fun foundationFamilyMembersOutcome(): FoundationOutcome<List<FamilyMember>> =
        foundation("GET", familyPath("members")).mapParsed(FoundationContracts::parseFamilyMembers)

    fun foundationGuardianshipOutcome(): FoundationOutcome<Guardianship> =
        foundation("GET", childPath("guardianship")).mapParsed(FoundationContracts::parseGuardianship)

    fun foundationAuthorizationOutcome(): FoundationOutcome<FoundationContracts.Authorization> =
        foundation("GET", childPath("authorization")).mapParsed(FoundationContracts::parseAuthorization)

    fun foundationFamilySettingsOutcome(): FoundationOutcome<FamilySettings> =
        foundation("GET", familyPath("settings")).mapParsed(FoundationContracts::parseFamilySettings)

    fun foundationSecurityEventsOutcome(): FoundationOutcome<List<SecurityEvent>> =
        foundation("GET", familyPath("security-events")).mapParsed(FoundationContracts::parseSecurityEvents)

    fun updateFoundationFamilySettingsOutcome(settings: FamilySettings): FoundationOutcome<FamilySettings> {
        // The gateway's answer to the PUT is parsed back as the stored settings. marketingEnabled
        // goes out under the key "marketing".
        val body = JSONObject()
            .put("notificationsEnabled", settings.notificationsEnabled)
            .put("safetyAlertsEnabled", settings.safetyAlertsEnabled)
            // Lowercase, as FamilySettingsPolicy.parseCadence reads it.
            .put("reminderCadence", settings.reminderCadence.name.lowercase())
            .put("marketing", settings.marketingEnabled)
        return foundation("PUT", familyPath("settings"), body).mapParsed(FoundationContracts::parseFamilySettings)
    }

    /** Disconnects the open foundation calls; they and any new ones end as offline until [resumeFoundationCalls]. */
    fun cancelPendingFoundationCalls() {
        // The flag is set and the set copied under the lock, then each connection is disconnected
        // outside it. Whatever the disconnected read does, the final check in call returns
        // offline.
        val open = synchronized(lock) {
            foundationCancelled = true
            openFoundationCalls.toList()
        }
        open.forEach { it.disconnect() }
    }

    /**
     * Only clears the flag; calls that already ended as offline are not repeated.
     */
    fun resumeFoundationCalls() {
        synchronized(lock) { foundationCancelled = false }
    }

    /**
     * The identity is read at call time, so a selectIdentity between two calls changes the target
     * family.
     */
    private fun familyPath(suffix: String): String =
        activeIdentity().let { "/v1/families/${it.familyId}/$suffix" }

    private fun childPath(suffix: String): String =
        activeIdentity().let { "/v1/families/${it.familyId}/children/${it.childProfileId}/$suffix" }

    /**
     * Transport error gives Err with status -1; 2xx gives Ok with the raw body; any other status
     * gives Err with that status and retryAfterSec.
     */
    private fun foundation(method: String, path: String, body: JSONObject? = null): FoundationOutcome<String> {
        val reply = call(method, path, body, foundation = true)
        return when {
            reply.transportError != null ->
                FoundationOutcome.Err(FoundationFailureMapper.fromTransport(reply.transportError), -1)
            reply.ok -> FoundationOutcome.Ok(reply.body)
            else -> FoundationOutcome.Err(FoundationFailureMapper.fromStatus(reply.status), reply.status, reply.retryAfterSec)
        }
    }

    private fun call(
        method: String,
        path: String,
        body: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
        foundation: Boolean = false,
    ): Reply {
        // Shared result for a bad URL, a connect or I/O failure and a cancelled foundation call.
        val offline = Reply(-1, transportError = "offline")
        val conn = try {
            // Trailing slashes of baseUrl are trimmed because every path starts with "/"; "base/"
            // + "/health" becomes "base/health". MalformedURLException is an IOException, so a bad
            // URL also ends as offline.
            URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        } catch (_: IOException) {
            return offline
        }
        // Registered before connecting, so a cancel from another thread can disconnect it; if
        // already cancelled, nothing is sent.
        if (foundation) synchronized(lock) {
            if (foundationCancelled) return offline
            openFoundationCalls += conn
        }
        val reply = try {
            // 3 s to connect, 15 s for each read.
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.requestMethod = method
            conn.setRequestProperty("Accept", "application/json")
            headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The JSON is sent as UTF-8 bytes, matching the declared charset.
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Sends the request and waits for the status line.
            val status = conn.responseCode
            // Statuses of 400 and above are read from errorStream; a null stream gives an empty
            // body, whose json is then null.
            val text = (if (status >= 400) conn.errorStream else conn.inputStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Only integer seconds are read from Retry-After; the HTTP-date form gives null.
            Reply(status, text, conn.getHeaderField("Retry-After")?.trim()?.toIntOrNull())
        } catch (_: SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so it must be caught first to keep
            // "timeout" apart from "offline".
            Reply(-1, transportError = "timeout")
        } catch (_: IOException) {
            offline
        } finally {
            // Runs on success and failure alike, so the set never keeps a finished connection.
            if (foundation) synchronized(lock) { openFoundationCalls -= conn }
            conn.disconnect()
        }
        // A foundation call cancelled while it was open ends as offline even when an answer came.
        return if (foundation && synchronized(lock) { foundationCancelled }) offline else reply
    }

    /**
     * error is cleared for a 2xx; for transport failures statusCode is -1.
     */
    private fun Reply.toChatResult() = GatewayChatResult(
        ok = ok,
        statusCode = status,
        provider = json?.text("provider"),
        message = json?.text("message"),
        error = if (ok) null else error,
        retryAfterSec = retryAfterSec,
    )

    private companion object {
        // Both in milliseconds, as HttpURLConnection expects.
        const val CONNECT_TIMEOUT_MS = 3_000
        const val READ_TIMEOUT_MS = 15_000

        /** optString reads JSON null as "null" and a missing key as ""; both become null here. */
        fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).ifEmpty { null }
    }
}
