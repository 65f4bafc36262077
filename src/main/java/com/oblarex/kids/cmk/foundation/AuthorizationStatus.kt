package com.oblarex.kids.cmk.foundation

/** Synthetic guardianship/authorization status used by the template. */
enum class AuthorizationStatus { Authorized, Pending, Unknown }
