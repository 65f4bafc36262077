/*
 * Renders the notifications section of the safety page from the controller's notification list: an
 * unread-count row comes first, then either an empty-state message or one row per notification.
 * Each row shows a localized title chosen by the notification's kind. Read and unread state comes
 * from the controller, and each click calls back into it, so this composable holds no state of its
 * own.
 */
package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblarex.kids.cmk.foundation.SecurityEventPolicy
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.components.CmkKeyValueRow
import com.oblarex.kids.cmk.foundation.ui.components.CmkTextButton

@Composable
internal fun Notifications(
    i18n: KidsI18n,
    controller: CmkController,
) {
    // The count row is shown even when the list is empty, in which case it reads "0".
    CmkKeyValueRow(label = i18n.t("cmk.safety.notifications.unread"), value = controller.unreadNotificationCount().toString())
    if (controller.notifications.isEmpty()) {
        Text(i18n.t("cmk.safety.notifications.empty"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    } else {
        // The mark-all button is hidden when nothing is unread; for example, three notifications
        // that are all read give only the rows and no button.
        if (controller.unreadNotificationCount() > 0) {
            CmkTextButton(label = i18n.t("cmk.safety.notifications.mark_all"), onClick = { controller.markAllNotificationsRead() })
        }
        controller.notifications.forEach { notification ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight of 1f lets the title fill the remaining width, which pushes any
                // mark-read button to the row's right end.
                Text(
                    text = i18n.t(SecurityEventPolicy.titleKey(notification.kind)),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Read notifications get no button, so their row holds only the title.
                if (!notification.read) {
                    CmkTextButton(
                        label = i18n.t("cmk.safety.notifications.mark_read"),
                        onClick = { controller.markNotificationRead(notification.id) },
                    )
                }
            }
            // A spacer follows every row, including the last one.
            Spacer(Modifier.height(8.dp))
        }
    }
}
