/*
 * Lists the three kinds of sender a chat message can have.
 */
package com.oblarex.kids.cmk.foundation.ui

enum class ChatAuthor { Child, Companion, System }
