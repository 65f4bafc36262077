/*
 * Household member with id, role, display name key and status.
 */
package com.oblarex.kids.cmk.foundation

data class FamilyMember(val memberId: String, val role: FamilyMemberRole, val displayNameKey: String, val status: FamilyMemberStatus)
