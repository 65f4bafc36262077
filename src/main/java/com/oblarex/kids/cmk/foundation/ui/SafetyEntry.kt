/*
 * Immutable safety item whose text fields are keys.
 */
package com.oblarex.kids.cmk.foundation.ui

data class SafetyEntry(
    val id: String,
    val titleKey: String,
    val bodyKey: String,
    val actionKey: String,
    val requiresGuardian: Boolean
)
