/*
 * Decides which family capabilities each role may use: guardians get every capability, while
 * children get only the household view and the minimal child-profile view. capabilities builds a
 * role's set by passing every entry through allowed, and isFailClosed checks allowed against
 * MANAGED_CAPABILITIES.
 */
package com.oblarex.kids.cmk.foundation

object FamilyPermissionPolicy {

    fun allowed(role: FamilyMemberRole, capability: FamilyCapability): Boolean = when (role) {
        FamilyMemberRole.Guardian -> true
        // The nested when has no else branch, so a newly added capability must be placed
        // explicitly before this compiles.
        FamilyMemberRole.Child -> when (capability) {
            FamilyCapability.ViewHousehold,
            FamilyCapability.ViewChildProfileMinimal -> true
            FamilyCapability.ViewMemberDetail,
            FamilyCapability.ManageFamilySettings,
            FamilyCapability.ManageReminders,
            FamilyCapability.ManageConsent,
            FamilyCapability.ReviewSecurityEvents -> false
        }
    }

    /**
     * For example, Child yields {ViewHousehold, ViewChildProfileMinimal} and Guardian yields all
     * seven entries.
     */
    fun capabilities(role: FamilyMemberRole): Set<FamilyCapability> =
        FamilyCapability.entries.filter { allowed(role, it) }.toSet()

    /**
     * Fail-closed invariant: none of the guardian-only controls (settings,
     * reminders, consent, security-event review, member detail) may be
     * allowed for the child role.
     */
    fun isFailClosed(): Boolean =
        FamilyCapability.entries.none {
            // Only capabilities listed in MANAGED_CAPABILITIES are checked, so a child-allowed
            // capability missing from that set would still pass.
            it in MANAGED_CAPABILITIES && allowed(FamilyMemberRole.Child, it)
        }

    val MANAGED_CAPABILITIES: Set<FamilyCapability> = setOf(
        FamilyCapability.ViewMemberDetail,
        FamilyCapability.ManageFamilySettings,
        FamilyCapability.ManageReminders,
        FamilyCapability.ManageConsent,
        FamilyCapability.ReviewSecurityEvents,
    )

    fun capabilityKey(capability: FamilyCapability): String = when (capability) {
        FamilyCapability.ViewHousehold -> "cmk.family.capability.view_household"
        FamilyCapability.ViewChildProfileMinimal -> "cmk.family.capability.view_child_minimal"
        FamilyCapability.ViewMemberDetail -> "cmk.family.capability.view_member_detail"
        FamilyCapability.ManageFamilySettings -> "cmk.family.capability.manage_settings"
        FamilyCapability.ManageReminders -> "cmk.family.capability.manage_reminders"
        FamilyCapability.ManageConsent -> "cmk.family.capability.manage_consent"
        FamilyCapability.ReviewSecurityEvents -> "cmk.family.capability.review_events"
    }
}
