/*
 * Display data for one goal; sync defaults to Blocked.
 */
package com.oblarex.kids.cmk.foundation

data class GrowGoalView(
    val id: String,
    val titleKey: String,
    val target: Int,
    val current: Int,
    val sync: ServerSyncState = ServerSyncState.Blocked
)
