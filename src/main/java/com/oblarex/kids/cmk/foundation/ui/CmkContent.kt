/*
 * Holds fixed ids and text keys for the child screens: identities, tabs, starter prompts, safety
 * entries, guardian controls, home modules, and explore categories and places. Each list is built
 * once when the object initialises and is then read as-is. Only placesByCategory and
 * retentionDaysKey compute values. Places point to categories by sharing a category id string, and
 * home modules point to tabs through CmkTab values.
 */
package com.oblarex.kids.cmk.foundation.ui

/**
 * Fixed child content keys: identities, prompts, safety entries, guardian controls,
 * home modules and explore places.
 */
object CmkContent {
    val children = listOf("cmk.identity.a", "cmk.identity.b")

    /**
     * Tab order follows CmkTab.entries, so reordering there reorders the tabs here.
     */
    val tabs: List<CmkTab> = CmkTab.entries.toList()

    val starterPrompts: List<StarterPrompt> = listOf(
        StarterPrompt("ask", "cmk.companion.starter.ask", "cmk.companion.prompt.ask"),
        StarterPrompt("practise", "cmk.companion.starter.practise", "cmk.companion.prompt.practise"),
        StarterPrompt("read", "cmk.companion.starter.read", "cmk.companion.prompt.read"),
    )

    /**
     * The trailing flag is true only for the privacy entry.
     */
    val safetyEntries: List<SafetyEntry> = listOf(
        SafetyEntry("report", "cmk.safe.report.title", "cmk.safe.report.body", "cmk.safe.report.action", false),
        SafetyEntry("help", "cmk.safe.help.title", "cmk.safe.help.body", "cmk.safe.help.action", false),
        SafetyEntry("privacy", "cmk.safe.privacy.title", "cmk.safe.privacy.body", "cmk.safe.privacy.action", true),
    )

    /**
     * consent_revoke and data_delete pass an extra true; the other two controls use the
     * constructor's default for that parameter.
     */
    val guardianControls: List<GuardianControl> = listOf(
        GuardianControl("consent_grant", "cmk.guardian.consent.grant.title", "cmk.guardian.consent.grant.body", "cmk.guardian.consent.grant.action"),
        GuardianControl("consent_revoke", "cmk.guardian.consent.revoke.title", "cmk.guardian.consent.revoke.body", "cmk.guardian.consent.revoke.action", true),
        GuardianControl("data_export", "cmk.guardian.data.export.title", "cmk.guardian.data.export.body", "cmk.guardian.data.export.action"),
        GuardianControl("data_delete", "cmk.guardian.data.delete.title", "cmk.guardian.data.delete.body", "cmk.guardian.data.delete.action", true),
    )

    /**
     * The grow module has a null target, so it is the only module not tied to a tab.
     */
    val modules: List<CmkModule> = listOf(
        CmkModule("companion", "cmk.home.module.companion.title", "cmk.home.module.companion.body", CmkTab.Companion),
        CmkModule("explore", "cmk.home.module.explore.title", "cmk.home.module.explore.body", CmkTab.Explore),
        CmkModule("safe", "cmk.home.module.safe.title", "cmk.home.module.safe.body", CmkTab.Safe),
        CmkModule("grow", "cmk.home.module.grow.title", "cmk.home.module.grow.body", null),
    )

    /**
     * The "all" id matches no place's category; placesByCategory treats it as a request for every
     * place.
     */
    val exploreCategories: List<ExploreCategory> = listOf(
        ExploreCategory("all", "cmk.explore.category.all"),
        ExploreCategory("museums", "cmk.explore.category.museums"),
        ExploreCategory("nature", "cmk.explore.category.nature"),
        ExploreCategory("culture", "cmk.explore.category.culture"),
        ExploreCategory("city", "cmk.explore.category.city"),
    )

    /**
     * placesByCategory finds a place only when its third argument equals a category id above.
     * Museums and nature have two places each, while culture and city have one each.
     */
    val explorePlaces: List<ExplorePlace> = listOf(
        ExplorePlace("p1", "cmk.explore.place.p1", "museums", "cmk.explore.kind.indoor"),
        ExplorePlace("p2", "cmk.explore.place.p2", "nature", "cmk.explore.kind.outdoor"),
        ExplorePlace("p3", "cmk.explore.place.p3", "culture", "cmk.explore.kind.indoor"),
        ExplorePlace("p4", "cmk.explore.place.p4", "city", "cmk.explore.kind.outdoor"),
        ExplorePlace("p5", "cmk.explore.place.p5", "museums", "cmk.explore.kind.indoor"),
        ExplorePlace("p6", "cmk.explore.place.p6", "nature", "cmk.explore.kind.outdoor"),
    )

    /**
     * The match is exact and case-sensitive. For example, "museums" gives p1 and p5, and an
     * unknown id gives an empty list rather than failing.
     */
    fun placesByCategory(categoryId: String): List<ExplorePlace> =
        if (categoryId == "all") explorePlaces else explorePlaces.filter { it.categoryId == categoryId }

    /** Key of the memory retention text, e.g. cmk.family.child.retention.30; 0 means memory off. */
    fun retentionDaysKey(days: Int): String = "cmk.family.child.retention.$days"
}
