/*
 * Holds a home module's id, text keys and optional target tab.
 */
package com.oblarex.kids.cmk.foundation.ui

data class CmkModule(val id: String, val titleKey: String, val bodyKey: String, val target: CmkTab?)
