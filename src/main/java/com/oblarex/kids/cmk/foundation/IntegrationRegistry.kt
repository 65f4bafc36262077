/*
 * Holds a fixed, ordered list of integration surfaces, each tagged with a domain, a tier and a
 * note key, and offers lookups by tier and by id. The list is built once when the object is first
 * used and is never reassigned. Both lookups scan it linearly in declaration order.
 */
package com.oblarex.kids.cmk.foundation

/** Static registry mapping integration surfaces to their class. */
object IntegrationRegistry {

    /**
     * Ids in this list are unique. The first thirteen rows (four gateway, nine foundation) are
     * Mock and the remaining six are NotImplemented, so byClass(Live) and byClass(Staging)
     * currently return empty lists.
     */
    val entries: List<IntegrationEntry> = listOf(
        IntegrationEntry("gateway.health", "Kids AI Gateway", IntegrationClass.Mock, "cmk.integration.gateway_health"),
        IntegrationEntry("gateway.consent", "Kids AI Gateway", IntegrationClass.Mock, "cmk.integration.gateway_consent"),
        IntegrationEntry("gateway.child_session", "Kids AI Gateway", IntegrationClass.Mock, "cmk.integration.gateway_session"),
        IntegrationEntry("gateway.chat", "Kids AI Gateway", IntegrationClass.Mock, "cmk.integration.gateway_chat"),
        IntegrationEntry("foundation.identity", "Foundation Core", IntegrationClass.Mock, "cmk.integration.foundation_identity"),
        IntegrationEntry("foundation.device", "Foundation Core", IntegrationClass.Mock, "cmk.integration.foundation_device"),
        IntegrationEntry("foundation.notification", "Foundation Core", IntegrationClass.Mock, "cmk.integration.foundation_notification"),
        IntegrationEntry("foundation.location", "Foundation Core", IntegrationClass.Mock, "cmk.integration.foundation_location"),
        IntegrationEntry("foundation.family", "Foundation Core", IntegrationClass.Mock, "cmk.integration.foundation_family"),
        IntegrationEntry("foundation.guardianship", "Foundation Core", IntegrationClass.Mock, "cmk.integration.foundation_guardianship"),
        IntegrationEntry("foundation.security_events", "Foundation Core", IntegrationClass.Mock, "cmk.integration.foundation_security_events"),
        IntegrationEntry("foundation.settings", "Foundation Core", IntegrationClass.Mock, "cmk.integration.foundation_settings"),
        IntegrationEntry("foundation.authorization", "Foundation Core", IntegrationClass.Mock, "cmk.integration.foundation_authorization"),
        IntegrationEntry("explore_catalog", "Explore", IntegrationClass.NotImplemented, "cmk.integration.explore_sync"),
        IntegrationEntry("grow.progress", "Grow", IntegrationClass.NotImplemented, "cmk.integration.grow_sync"),
        IntegrationEntry("safe.report", "Safe", IntegrationClass.NotImplemented, "cmk.integration.safe_report"),
        IntegrationEntry("guardian.dsar", "Guardian", IntegrationClass.NotImplemented, "cmk.integration.dsar"),
        IntegrationEntry("safe.emergency", "Safe", IntegrationClass.NotImplemented, "cmk.integration.emergency"),
        IntegrationEntry("voice.offline_tts", "Voice", IntegrationClass.NotImplemented, "cmk.integration.voice_offline_tts"),
    )

    /**
     * Returns a new list that keeps registry order; for example, byClass(NotImplemented) yields
     * six rows starting with explore_catalog and ending with voice.offline_tts.
     */
    fun byClass(cls: IntegrationClass): List<IntegrationEntry> = entries.filter { it.cls == cls }

    /**
     * Matches the id exactly and case-sensitively, returning the first hit or null when nothing
     * matches; for example, forId("safe.emergency") finds the Safe row, while
     * forId("SAFE.EMERGENCY") returns null.
     */
    fun forId(id: String): IntegrationEntry? = entries.firstOrNull { it.id == id }
}
