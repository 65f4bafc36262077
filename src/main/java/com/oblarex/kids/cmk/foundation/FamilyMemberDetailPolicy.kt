/*
 * Builds a member detail for a viewer's role and marks it minimized when that role lacks
 * ViewMemberDetail; displayNameKey then swaps in a hidden-name key for minimized details.
 */
package com.oblarex.kids.cmk.foundation

object FamilyMemberDetailPolicy {
    fun detail(viewerRole: FamilyMemberRole, member: FamilyMember, authorization: AuthorizationStatus): MemberDetail {
        val caps = FamilyPermissionPolicy.capabilities(viewerRole)
        val minimized = !FamilyPermissionPolicy.allowed(viewerRole, FamilyCapability.ViewMemberDetail)
        return MemberDetail(member, caps, authorization, minimized)
    }
    fun displayNameKey(detail: MemberDetail): String = if (detail.minimized) "cmk.family.member.hidden" else detail.member.displayNameKey
}
