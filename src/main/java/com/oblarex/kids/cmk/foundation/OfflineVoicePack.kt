/*
 * Immutable value naming a voice pack's locale, version and asset SHA-256 digest.
 */
package com.oblarex.kids.cmk.foundation

data class OfflineVoicePack(val localeTag: String, val version: String, val assetSha256: String)
