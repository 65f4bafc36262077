/*
 * Base, local and server versions of one counter, resolved by GrowSyncPolicy.
 */
package com.oblarex.kids.cmk.foundation

data class GrowDelta(
    val id: String,
    val baseValue: Int,
    val localValue: Int,
    val serverValue: Int
)
