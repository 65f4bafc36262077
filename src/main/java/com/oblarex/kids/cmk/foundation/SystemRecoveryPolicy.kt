/*
 * Boolean checks for recovering after connectivity, process-restore or permission changes, and for
 * keeping the selected tab.
 */
package com.oblarex.kids.cmk.foundation

object SystemRecoveryPolicy {
    fun shouldResyncOnNetwork(wasOnline: Boolean, isOnline: Boolean): Boolean =
        !wasOnline && isOnline

    fun shouldRefreshAfterProcessRestore(savedStatePresent: Boolean): Boolean = !savedStatePresent

    fun permissionRecovered(wasDenied: Boolean, isGranted: Boolean): Boolean =
        wasDenied && isGranted

    /**
     * A null tab, or one no longer in the list, is not retained.
     */
    fun shouldRetainTab(selectedTab: String?, available: List<String>): Boolean =
        selectedTab != null && selectedTab in available
}
