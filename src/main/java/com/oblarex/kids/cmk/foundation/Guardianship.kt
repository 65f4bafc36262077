/*
 * Pairs a child profile with a guardian member and their authorization status.
 */
package com.oblarex.kids.cmk.foundation

data class Guardianship(
    val childProfileId: String,
    val guardianMemberId: String,
    val relationKey: String,
    val authorizationStatus: AuthorizationStatus,
)
