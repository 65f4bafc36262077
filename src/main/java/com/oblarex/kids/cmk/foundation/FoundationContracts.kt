/*
 * Decodes recorded JSON bodies into family members, child-guardian links, security events, family
 * settings and authorization decisions, each parser returning a typed value or null. Every
 * top-level object and every list element must carry the source marker before other fields are
 * read. The list parsers hand each element to a private per-item parser and reject the whole list
 * if any element fails. Invalid JSON and any thrown exception become null, so mapParsed only ever
 * sees a value or a rejection.
 */
package com.oblarex.kids.cmk.foundation

import java.time.Instant
import org.json.JSONObject

/**
 * Pure fixture-backed contract decoders for family members, child-guardian
 * authorization, security events and family-owned reminder/notification
 * settings. Every parser is a pure function of the recorded JSON. Each
 * returns a typed value on a recognized recorded shape and null on anything
 * else.
 */
object FoundationContracts {

    /** A parsed model is accepted only if it carries the expected
     *  recorded source marker. */
    const val FIXTURE_SOURCE = "local-fixture"

    /**
     * optString yields an empty string for a missing key, so a body without a source is rejected.
     */
    private fun isFixture(json: JSONObject): Boolean = json.optString("source") == FIXTURE_SOURCE

    private fun parseMember(json: JSONObject): FamilyMember? {
        if (!isFixture(json)) return null
        val id = json.optString("memberId").ifEmpty { return null }
        // Role and status must match the listed strings exactly; any other spelling, including
        // different case, rejects the member instead of defaulting.
        val role = when (json.optString("role")) {
            "guardian" -> FamilyMemberRole.Guardian
            "child" -> FamilyMemberRole.Child
            else -> return null
        }
        val status = when (json.optString("status")) {
            "invited" -> FamilyMemberStatus.Invited
            "active" -> FamilyMemberStatus.Active
            "suspended" -> FamilyMemberStatus.Suspended
            else -> return null
        }
        val nameKey = json.optString("displayNameKey").ifEmpty { return null }
        return FamilyMember(id, role, nameKey, status)
    }

    fun parseFamilyMembers(body: String): List<FamilyMember>? {
        // Because map is inline, a return null inside its lambda leaves this function, so three
        // members whose second lacks displayNameKey give null rather than two members.
        return try {
            // A missing members array gives null, while an empty array gives an empty list.
            val array = JSONObject(body).optJSONArray("members") ?: return null
            (0 until array.length()).map { index ->
                parseMember(array.optJSONObject(index) ?: return null) ?: return null
            }
        } catch (_: Throwable) {
            null
        }
    }

    fun parseGuardianship(body: String): Guardianship? {
        return try {
            val json = JSONObject(body)
            if (!isFixture(json)) return null
            val childId = json.optString("childProfileId").ifEmpty { return null }
            val guardianId = json.optString("guardianMemberId").ifEmpty { return null }
            // Known relations become localization keys; any other non-empty value, such as "aunt",
            // is kept as given, and only an empty relation rejects the body.
            val relationKey = when (val relation = json.optString("relation")) {
                "parent" -> "cmk.family.relation.parent"
                "legal_guardian" -> "cmk.family.relation.legal_guardian"
                else -> relation.ifEmpty { return null }
            }
            // Unlike the relation, an unrecognized or missing status does not reject the body and
            // becomes Unknown.
            val status = when (json.optString("authorizationStatus")) {
                "authorized" -> AuthorizationStatus.Authorized
                "pending" -> AuthorizationStatus.Pending
                else -> AuthorizationStatus.Unknown
            }
            Guardianship(childId, guardianId, relationKey, status)
        } catch (_: Throwable) {
            null
        }
    }

    private fun parseEvent(json: JSONObject): SecurityEvent? {
        if (!isFixture(json)) return null
        val eventId = json.optString("eventId").ifEmpty { return null }
        val kind = when (json.optString("kind")) {
            "report_recorded" -> SecurityEventKind.ReportRecorded
            "device_registered" -> SecurityEventKind.DeviceRegistered
            "session_relocked" -> SecurityEventKind.SessionRelocked
            "consent_granted" -> SecurityEventKind.ConsentGranted
            "consent_revoked" -> SecurityEventKind.ConsentRevoked
            "sos_held" -> SecurityEventKind.SosHeld
            else -> return null
        }
        // An unknown or missing severity falls back to Info instead of rejecting the event, before
        // being combined with the kind's policy severity below.
        val severity = when (json.optString("severity")) {
            "info" -> SecurityEventSeverity.Info
            "warning" -> SecurityEventSeverity.Warning
            "critical" -> SecurityEventSeverity.Critical
            else -> SecurityEventSeverity.Info
        }
        val recordedAt = json.optString("recordedAt")
        // Instant.parse needs ISO-8601 instant text; a missing field arrives as an empty string,
        // throws inside runCatching and rejects the event.
        val epochMillis = runCatching { Instant.parse(recordedAt).toEpochMilli() }.getOrNull()
            ?: return null
        return SecurityEvent(
            id = eventId,
            kind = kind,
            // The recorded severity can only raise the policy floor for the kind.
            severity = maxOf(severity, SecurityEventPolicy.severityFor(kind)),
            atMillis = epochMillis,
            acknowledged = json.optBoolean("acknowledged", false),
        )
    }

    /**
     * Same all-or-nothing rule as parseFamilyMembers: a missing events array or one bad event
     * gives null, an empty array an empty list.
     */
    fun parseSecurityEvents(body: String): List<SecurityEvent>? {
        return try {
            val array = JSONObject(body).optJSONArray("events") ?: return null
            (0 until array.length()).map { index ->
                parseEvent(array.optJSONObject(index) ?: return null) ?: return null
            }
        } catch (_: Throwable) {
            null
        }
    }

    fun parseFamilySettings(body: String): FamilySettings? {
        return try {
            val json = JSONObject(body)
            if (!isFixture(json)) return null
            // An unparseable cadence rejects the settings, while missing flags default to false;
            // marketingEnabled is read from the key named marketing.
            val cadence = FamilySettingsPolicy.parseCadence(json.optString("reminderCadence"))
                ?: return null
            FamilySettings(
                notificationsEnabled = json.optBoolean("notificationsEnabled", false),
                safetyAlertsEnabled = json.optBoolean("safetyAlertsEnabled", false),
                reminderCadence = cadence,
                marketingEnabled = json.optBoolean("marketing", false),
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Recorded child-guardian authorization decision. Shape:
     * `{source, childProfileId, guardianAuthorized: bool, scope, checkedAt}`
     * with `scope` kept raw here. A forged body (wrong source, missing child
     * id or missing decision) is null, never silently
     * `guardianAuthorized = false`.
     */
    data class Authorization(
        val childProfileId: String,
        val guardianAuthorized: Boolean,
        val scope: String,
        val checkedAt: String,
    )

    fun parseAuthorization(body: String): Authorization? {
        return try {
            val json = JSONObject(body)
            if (!isFixture(json)) return null
            val childProfileId = json.optString("childProfileId").ifEmpty { return null }
            // Presence is checked first because optBoolean would otherwise turn a missing decision
            // into its false default.
            if (!json.has("guardianAuthorized")) return null
            // scope and checkedAt are optional and become empty strings when absent.
            Authorization(
                childProfileId = childProfileId,
                guardianAuthorized = json.optBoolean("guardianAuthorized", false),
                scope = json.optString("scope"),
                checkedAt = json.optString("checkedAt"),
            )
        } catch (_: Throwable) {
            null
        }
    }
}

/**
 * Convenience: apply a pure parser to a successful transport body; a body the
 * parser rejects becomes a Malformed failure with status 200. A transport
 * failure is passed through unchanged.
 */
inline fun <T : Any> FoundationOutcome<String>.mapParsed(
    parser: (String) -> T?,
): FoundationOutcome<T> = when (this) {
    is FoundationOutcome.Ok -> parser(value)?.let { FoundationOutcome.Ok(it) }
        ?: FoundationOutcome.Err(FoundationFailure.Malformed, 200, null)
    is FoundationOutcome.Err -> this
}
