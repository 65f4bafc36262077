package com.oblarex.kids.cmk.foundation

/** Persisted progress counters. */
data class CmkProgress(
    val messages: Int = 0,
    val missions: Int = 0,
    val sessions: Int = 0,
)
