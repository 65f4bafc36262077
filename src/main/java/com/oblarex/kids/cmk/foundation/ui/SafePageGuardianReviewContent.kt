/*
 * Builds the guardian review section of the safe page from a CmkController. The pending-review
 * count row always appears. For any role other than Guardian, the section ends there with a note.
 * For a Guardian with no security events, it ends with an empty-state message. Otherwise each
 * event gets a row with its kind title and current review state, plus action buttons that send
 * Review or Escalate for that event's id back through reviewSecurityEvent.
 */
package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.oblarex.kids.cmk.foundation.GuardianReviewAction
import com.oblarex.kids.cmk.foundation.GuardianReviewPolicy
import com.oblarex.kids.cmk.foundation.GuardianReviewState
import com.oblarex.kids.cmk.foundation.SecurityEventPolicy
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.components.CmkKeyValueRow
import com.oblarex.kids.cmk.foundation.ui.components.CmkTextButton

@Composable
internal fun SafePageGuardianReviewContent(
    i18n: KidsI18n,
    controller: CmkController,
) {
    CmkKeyValueRow(
        label = i18n.t("cmk.safety.review.pending_count"),
        value = controller.pendingReviewCount().toString(),
    )
    if (controller.role != CmkRole.Guardian) {
        Text(
            text = i18n.t("cmk.safety.review.guardian_only"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The early return means non-guardians never read securityEvents and never get action
        // buttons.
        return
    }
    val events = controller.securityEvents
    if (events.isEmpty()) {
        Text(
            text = i18n.t("cmk.safety.review.empty"),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    for (event in events) {
        // The state is looked up per event id, and it picks both the state label and which buttons
        // are offered.
        val state = controller.reviewStateFor(event.id)
        CmkKeyValueRow(
            label = i18n.t(SecurityEventPolicy.titleKey(event.kind)),
            value = i18n.t(GuardianReviewPolicy.key(state)),
        )
        // Reviewed hides only Review and Escalated hides only Escalate, so a state that is neither
        // shows both buttons.
        if (state != GuardianReviewState.Reviewed) {
            CmkTextButton(
                label = i18n.t(GuardianReviewPolicy.actionKey(GuardianReviewAction.Review)),
                onClick = { controller.reviewSecurityEvent(event.id, GuardianReviewAction.Review) },
            )
        }
        if (state != GuardianReviewState.Escalated) {
            CmkTextButton(
                label = i18n.t(GuardianReviewPolicy.actionKey(GuardianReviewAction.Escalate)),
                onClick = { controller.reviewSecurityEvent(event.id, GuardianReviewAction.Escalate) },
            )
        }
        // Spacing follows every event group, including the last one.
        Spacer(Modifier.height(8.dp))
    }
}
