/*
 * Data holder for one guardian control's id, text keys and destructive flag.
 */
package com.oblarex.kids.cmk.foundation.ui

data class GuardianControl(
    val id: String,
    val titleKey: String,
    val bodyKey: String,
    val actionKey: String,
    val destructive: Boolean = false,
)
