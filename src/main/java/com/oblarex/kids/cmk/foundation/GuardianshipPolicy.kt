/*
 * Maps authorization statuses, member statuses and member roles to fixed dotted lookup-key
 * strings, and tests whether a status counts as authorized. Every function is a pure switch on its
 * argument with no shared state.
 */
package com.oblarex.kids.cmk.foundation

/**
 * Pure guardianship / authorization policy helpers (no Android dependency).
 */
object GuardianshipPolicy {

    /**
     * Only Authorized returns true; Pending and Unknown are both treated as not authorized.
     */
    fun isAuthorized(status: AuthorizationStatus): Boolean = status == AuthorizationStatus.Authorized

    /**
     * Each of these `when` expressions lists its enum's values with no else branch, so a newly
     * added enum value fails compilation here until it is given a key.
     */
    fun statusKey(status: AuthorizationStatus): String = when (status) {
        AuthorizationStatus.Authorized -> "cmk.family.authorization.authorized"
        AuthorizationStatus.Pending -> "cmk.family.authorization.pending"
        AuthorizationStatus.Unknown -> "cmk.family.authorization.unknown"
    }

    fun memberStatusKey(status: FamilyMemberStatus): String = when (status) {
        FamilyMemberStatus.Active -> "cmk.family.member.active"
        FamilyMemberStatus.Invited -> "cmk.family.member.invited"
        FamilyMemberStatus.Suspended -> "cmk.family.member.suspended"
    }

    fun roleKey(role: FamilyMemberRole): String = when (role) {
        FamilyMemberRole.Guardian -> "cmk.family.member.role.guardian"
        FamilyMemberRole.Child -> "cmk.family.member.role.child"
    }
}
