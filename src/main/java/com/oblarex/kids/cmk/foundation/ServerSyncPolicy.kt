/*
 * Maps each sync state to title and body string keys, and checks that a Synced headline is shown
 * only with backend confirmation.
 */
package com.oblarex.kids.cmk.foundation

object ServerSyncPolicy {
    const val BLOCKED_TOKEN = "SERVER_SYNC_BLOCKED"

    fun key(state: ServerSyncState): String = when (state) {
        ServerSyncState.Blocked -> "cmk.sync.blocked.title"
        ServerSyncState.LocalOnly -> "cmk.sync.local_only.title"
        ServerSyncState.Synced -> "cmk.sync.synced.title"
    }

    fun bodyKey(state: ServerSyncState): String = when (state) {
        ServerSyncState.Blocked -> "cmk.sync.blocked.body"
        ServerSyncState.LocalOnly -> "cmk.sync.local_only.body"
        ServerSyncState.Synced -> "cmk.sync.synced.body"
    }

    /**
     * Blocked and LocalOnly always pass; Synced passes only when backendConfirmed is true.
     */
    fun isHonest(state: ServerSyncState, backendConfirmed: Boolean): Boolean =
        state != ServerSyncState.Synced || backendConfirmed
}
