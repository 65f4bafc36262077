package com.oblarex.kids.cmk.foundation

/** Ways to resolve a conflict between local and server state. */
enum class ConflictResolution { KeepLocal, AcceptServer, Merge }
