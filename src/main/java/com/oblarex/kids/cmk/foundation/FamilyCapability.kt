/*
 * Actions checked per role through FamilyPermissionPolicy, as FamilyMemberDetailPolicy does for
 * ViewMemberDetail.
 */
package com.oblarex.kids.cmk.foundation

enum class FamilyCapability { ViewHousehold, ViewChildProfileMinimal, ViewMemberDetail, ManageFamilySettings, ManageReminders, ManageConsent, ReviewSecurityEvents }
