/*
 * Supplies column content for a navigation rail: CmkNavRailDestinations gets the current tab and a
 * callback that passes the picked tab to selectTab.
 */
package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n

private class CmkAppNavRailContent(
    private val i18n: KidsI18n,
    private val tab: CmkTab,
    private val controller: CmkController,
    private val tabName: MutableState<String>,
) {
    @Composable
    fun ColumnScope.content() {
        // Each pick goes to selectTab with this instance's controller and tabName state.
        val select: (CmkTab) -> Unit = { selectTab(controller, tabName, it) }
        CmkNavRailDestinations(i18n, tab, select)
    }
}
