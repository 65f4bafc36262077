/*
 * Supplies row content for a navigation bar: CmkNavBarDestinations gets the current tab and a
 * callback that passes the picked tab to selectTab.
 */
package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n

private class CmkAppNavBarContent(
    private val i18n: KidsI18n,
    private val tab: CmkTab,
    private val controller: CmkController,
    private val tabName: MutableState<String>,
) {
    @Composable
    fun RowScope.content() {
        // Captures controller and tabName, so the destinations pass only the tab.
        val select: (CmkTab) -> Unit = { selectTab(controller, tabName, it) }
        CmkNavBarDestinations(i18n, tab, select)
    }
}
