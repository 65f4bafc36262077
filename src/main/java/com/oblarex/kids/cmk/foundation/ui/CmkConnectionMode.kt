package com.oblarex.kids.cmk.foundation.ui

/** Connection-state model. */
enum class CmkConnectionMode { Unknown, Mock, Live, Offline }
