/*
 * Builds a standard full-screen page as a column that scrolls vertically, padded 16dp and spaced
 * 12dp, with the header above the caller's content. A launched effect uses the same scroll state,
 * so it can move the page once after layout when a debug scroll fraction is set.
 */
package com.oblarex.kids.cmk.foundation.ui

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblarex.kids.cmk.foundation.ui.components.CmkPageHeader
import kotlinx.coroutines.delay

/**
 * Standard full-screen page. Vertically scrolling, with the standard
 * `CmkPageHeader` on top of the content.
 */
@Composable
fun CmkPage(
    iconRes: Int,
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // 调试：CmkDebugScroll.fraction 非空时，等内容布局完(maxValue>0，最多约 6 秒)后滚到该比例；未启用则不做任何事。
    val scrollState = rememberScrollState()
    // Keyed on Unit, so it runs once when the page enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        val fraction = CmkDebugScroll.fraction ?: return@LaunchedEffect
        var waited = 0L
        // Polls every 200ms, at most 30 times; content shorter than the viewport keeps maxValue at
        // 0, so no scroll happens.
        while (scrollState.maxValue == 0 && waited < 6000) { delay(200); waited += 200 }
        if (scrollState.maxValue > 0) {
            // For example, maxValue 1500 with fraction 0.4 gives 600, and fraction 1.7 is clamped
            // to 1 for 1500.
            val target = (scrollState.maxValue * fraction.coerceIn(0f, 1f)).toInt()
            scrollState.scrollTo(target)
        }
        // Logged even when no scroll happened.
        Log.i("CmkDebugScroll", "fraction=$fraction maxValue=${scrollState.maxValue}")
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The header is inside the scrolling column, so it scrolls away with the content.
        CmkPageHeader(iconRes, title, subtitle)
        content()
    }
}
