/*
 * Lifecycle state of a FamilyMember: active, invited or suspended.
 */
package com.oblarex.kids.cmk.foundation

enum class FamilyMemberStatus { Active, Invited, Suspended }
