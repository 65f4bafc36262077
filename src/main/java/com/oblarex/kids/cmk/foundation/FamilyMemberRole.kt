/*
 * Two roles; FamilyMemberDetailPolicy passes the viewer's role to FamilyPermissionPolicy.
 */
package com.oblarex.kids.cmk.foundation

enum class FamilyMemberRole { Guardian, Child }
