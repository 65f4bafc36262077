package com.oblarex.kids.cmk.foundation.ui

/**
 * Debug scroll position as a fraction of the content; null when unset.
 */
object CmkDebugScroll {
    /**
     * Global and mutable; readers must treat null as unset.
     */
    var fraction: Float? = null
}
