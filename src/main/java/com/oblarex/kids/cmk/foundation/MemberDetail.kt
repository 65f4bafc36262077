/*
 * Groups a family member with its capabilities, authorization status and minimized flag.
 */
package com.oblarex.kids.cmk.foundation

data class MemberDetail(
    val member: FamilyMember,
    val capabilities: Set<FamilyCapability>,
    val authorization: AuthorizationStatus,
    val minimized: Boolean,
)
