/*
 * Holds one chat entry: its sender, its text, and an optional key.
 */
package com.oblarex.kids.cmk.foundation.ui

data class CmkChatMessage(
    val author: ChatAuthor,
    val text: String,
    val key: String? = null,
)
