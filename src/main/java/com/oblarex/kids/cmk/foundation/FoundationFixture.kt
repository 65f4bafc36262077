/*
 * Turns JSON text into four immutable records: a child's identity, a device registration,
 * notification preferences and location consent. Each parser builds a JSONObject and rejects
 * bodies whose "source" is not the fixture tag. It then checks that file's required fields and
 * returns null on any rejection, so callers cannot tell a malformed body from an untagged one. The
 * parsers share no state and may be called in any order.
 */
package com.oblarex.kids.cmk.foundation

import org.json.JSONObject

object FoundationFixture {
    const val FIXTURE_SOURCE = "local-fixture"

    /**
     * runCatching turns a JSONException from unparsable text into null, and return@runCatching
     * leaves only the lambda. optString gives an empty string for an absent key, so a missing id
     * and a blank id are both rejected.
     */
    fun parseIdentity(body: String): Identity? = runCatching {
        val obj = JSONObject(body)
        if (!obj.hasFixtureSource()) return@runCatching null
        val childProfileId = obj.optString("childProfileId")
        val familyId = obj.optString("familyId")
        if (childProfileId.isEmpty() || familyId.isEmpty()) return@runCatching null
        Identity(
            childProfileId = childProfileId,
            familyId = familyId,
            displayNameKey = obj.optString("displayNameKey"),
            ageBand = obj.optString("ageBand"),
            source = FIXTURE_SOURCE,
        )
    }.getOrNull()

    fun parseDevice(body: String): DeviceRegistration? = runCatching {
        val obj = JSONObject(body)
        if (!obj.hasFixtureSource()) return@runCatching null
        val deviceId = obj.optString("deviceId")
        // Only the exact status "registered" passes; "pending" or a missing status yields null.
        // That is why the record's status is written as a literal rather than read back.
        if (deviceId.isEmpty() || obj.optString("status") != "registered") return@runCatching null
        DeviceRegistration(
            deviceId = deviceId,
            childProfileId = obj.optString("childProfileId"),
            platform = obj.optString("platform"),
            status = "registered",
            source = FIXTURE_SOURCE,
        )
    }.getOrNull()

    fun parseNotificationPreferences(body: String): NotificationPreferences? = runCatching {
        val obj = JSONObject(body)
        if (!obj.hasFixtureSource()) return@runCatching null
        val childProfileId = obj.optString("childProfileId")
        if (childProfileId.isEmpty()) return@runCatching null
        NotificationPreferences(
            childProfileId = childProfileId,
            guardianDigest = obj.optBoolean("guardianDigest", false),
            safetyAlerts = obj.optBoolean("safetyAlerts", false),
            marketing = obj.optBoolean("marketing", false),
            source = FIXTURE_SOURCE,
        )
    }.getOrNull()

    fun parseLocationConsent(body: String): LocationConsent? = runCatching {
        val obj = JSONObject(body)
        if (!obj.hasFixtureSource()) return@runCatching null
        val childProfileId = obj.optString("childProfileId")
        // The has check is needed because optBoolean would read a missing "granted" as false,
        // making no answer look like a refusal. updatedAt is not checked and may be empty.
        if (childProfileId.isEmpty() || !obj.has("granted")) return@runCatching null
        LocationConsent(
            childProfileId = childProfileId,
            granted = obj.optBoolean("granted"),
            updatedAt = obj.optString("updatedAt"),
            source = FIXTURE_SOURCE,
        )
    }.getOrNull()

    /** Only bodies tagged with the local fixture source are accepted. */
    private fun JSONObject.hasFixtureSource(): Boolean = optString("source") == FIXTURE_SOURCE

    data class Identity(
        val childProfileId: String,
        val familyId: String,
        val displayNameKey: String,
        val ageBand: String,
        val source: String,
    )

    data class DeviceRegistration(
        val deviceId: String,
        val childProfileId: String,
        val platform: String,
        val status: String,
        val source: String,
    )

    data class NotificationPreferences(
        val childProfileId: String,
        val guardianDigest: Boolean,
        val safetyAlerts: Boolean,
        val marketing: Boolean,
        val source: String,
    )

    data class LocationConsent(
        val childProfileId: String,
        val granted: Boolean,
        val updatedAt: String,
        val source: String,
    )
}
