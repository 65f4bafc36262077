/*
 * Renders a status banner for a gateway state that is not a success, getting tone and translated
 * text from CmkStateText. It adds a retry or session-reset button when the state allows it and the
 * caller passed a handler. Idle is hidden unless showIdle is set, and Success never renders.
 */
package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.oblarex.kids.cmk.foundation.GatewayUiState
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.components.CmkSecondaryButton
import com.oblarex.kids.cmk.foundation.ui.components.CmkStatusBanner
import com.oblarex.kids.cmk.foundation.ui.components.CmkTextButton

@Composable
fun CmkStatePanel(
    i18n: KidsI18n,
    state: GatewayUiState,
    onRetry: (() -> Unit)? = null,
    onResetSession: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    showIdle: Boolean = false,
) {
    if (state is GatewayUiState.Idle && !showIdle) return
    // Success returns before any text lookup, so this panel never shows its title or body keys.
    if (state is GatewayUiState.Success) return
    val tone = CmkStateText.tone(state)
    val title = i18n.t(CmkStateText.titleKey(state))
    // Any {time} placeholder in the translated body is replaced with a dash before display.
    val body = i18n.t(CmkStateText.bodyKey(state)).replace("{time}", "-")
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        CmkStatusBanner(tone, title, body)
        // CmkStateText never marks a state both retryable and session-resettable, so at most one
        // of the two buttons appears.
        if (CmkStateText.retryable(state) && onRetry != null) {
            CmkSecondaryButton(
                i18n.t("common.action.retry"),
                onRetry,
                Modifier.fillMaxWidth(),
            )
        }
        if (CmkStateText.sessionResettable(state) && onResetSession != null) {
            CmkTextButton(
                i18n.t("cmk.action.reset_session"),
                onResetSession,
            )
        }
    }
}
