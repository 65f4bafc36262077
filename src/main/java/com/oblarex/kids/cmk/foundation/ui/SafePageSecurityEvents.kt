/*
 * Renders the security-events section in two independent blocks. The first block lists local
 * events from the controller, each with its own acknowledge action, and adds an acknowledge-all
 * button while any event is still unacknowledged. The second block lists remote events as
 * Mock-toned status banners that have no actions. The remote block is drawn whether or not the
 * local list is empty, so it can appear right after the empty-state text.
 */
package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblarex.kids.cmk.foundation.SecurityEventPolicy
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.components.CmkStatusBanner
import com.oblarex.kids.cmk.foundation.ui.components.CmkTextButton
import com.oblarex.kids.cmk.foundation.ui.components.CmkTone

@Composable
internal fun SecurityEvents(
    controller: CmkController,
    i18n: KidsI18n,
) {
    if (controller.securityEvents.isEmpty()) {
        Text(i18n.t("cmk.safety.events.empty"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    } else {
        // The button shows if even one event is unacknowledged; with two events where one is
        // already acknowledged, it still appears.
        if (controller.securityEvents.any { !it.acknowledged }) {
            CmkTextButton(label = i18n.t("cmk.safety.events.ack_all"), onClick = { controller.acknowledgeAllSecurityEvents() })
        }
        controller.securityEvents.forEach { event ->
            SecurityEventRow(
                i18n = i18n,
                event = event,
                onAcknowledge = { controller.acknowledgeSecurityEvent(event.id) },
            )
            Spacer(Modifier.height(8.dp))
        }
    }

    // An empty remote list draws nothing here, not even a caption or an empty message.
    if (controller.remoteSecurityEvents.isNotEmpty()) {
        Text(
            i18n.t("cmk.safety.events.foundation_mock"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        controller.remoteSecurityEvents.forEach { event ->
            CmkStatusBanner(
                tone = CmkTone.Mock,
                title = i18n.t(SecurityEventPolicy.titleKey(event.kind)),
                body = i18n.t("cmk.safety.events.foundation_mock.body"),
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}
