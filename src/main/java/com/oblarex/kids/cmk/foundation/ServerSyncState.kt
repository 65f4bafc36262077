package com.oblarex.kids.cmk.foundation

/** Sync headline state. Fail closed: Synced requires backend proof. */
enum class ServerSyncState {
    Blocked,

    LocalOnly,

    /**
     * Show Synced only when isHonest holds with backendConfirmed true.
     */
    Synced,
}
