/*
 * Immutable starter prompt with an id and text keys.
 */
package com.oblarex.kids.cmk.foundation.ui

data class StarterPrompt(
    val id: String,
    val labelKey: String,
    val promptKey: String
)
