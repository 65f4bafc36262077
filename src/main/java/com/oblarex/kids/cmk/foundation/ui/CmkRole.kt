package com.oblarex.kids.cmk.foundation.ui

/**
 * The two roles a UI surface can be in.
 */
enum class CmkRole {
    /** Default child interface. */
    Child,

    /** Guardian console. */
    Guardian
}
