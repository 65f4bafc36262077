package com.oblarex.kids.cmk.foundation

/**
 * What kind of data-protection request the parent is registering.
 */
enum class DsarKind {
    /**
     * Stored by name in the request ledger; entries with an unknown name are skipped on read.
     */
    Export,
    Delete,
}
