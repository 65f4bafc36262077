/*
 * Enumerates four sync statuses: not connected, synced, conflict and failed.
 */
package com.oblarex.kids.cmk.foundation

enum class SyncStatus {
    NotConnected,
    Synced,
    Conflict,
    Failed,
}
