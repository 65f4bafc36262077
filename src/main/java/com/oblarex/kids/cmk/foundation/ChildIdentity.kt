package com.oblarex.kids.cmk.foundation

/** Synthetic child identity. */
data class ChildIdentity(
    val familyId: String,
    val childProfileId: String,
    val labelKey: String,
)
