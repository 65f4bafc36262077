/*
 * Builds the emergency-help section of the safe page from an EmergencyRegion: a title and body
 * text, a row with the region code, then either a warning banner or one row per contact, and a
 * closing note. Every label comes from an i18n key, while the region code and contact values are
 * shown as they are.
 */
package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.oblarex.kids.cmk.foundation.EmergencyRegion
import com.oblarex.kids.cmk.foundation.EmergencyRegionStatus
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.components.CmkIcons
import com.oblarex.kids.cmk.foundation.ui.components.CmkKeyValueRow
import com.oblarex.kids.cmk.foundation.ui.components.CmkStatusBanner
import com.oblarex.kids.cmk.foundation.ui.components.CmkTone

@Composable
internal fun SafePageEmergencyContent(
    i18n: KidsI18n,
    emergencyRegion: EmergencyRegion,
) {
    Text(i18n.t("cmk.safe.help.title"), style = MaterialTheme.typography.titleSmall)
    Text(i18n.t("cmk.safe.help.body"), style = MaterialTheme.typography.bodySmall)
    CmkKeyValueRow(
        label = i18n.t("cmk.safe.emergency.region"),
        value = emergencyRegion.regionCode,
    )
    // When the status is NotConfigured, the contacts list is never read, so any contacts it holds
    // stay hidden behind the warning.
    if (emergencyRegion.status == EmergencyRegionStatus.NotConfigured) {
        CmkStatusBanner(
            tone = CmkTone.Warning,
            title = i18n.t("cmk.safe.emergency.not_configured.title"),
            body = i18n.t("cmk.safe.emergency.not_configured.body"),
            icon = CmkIcons.warning,
        )
    } else {
        emergencyRegion.contacts.forEach { contact ->
            CmkKeyValueRow(
                label = i18n.t(contact.labelKey),
                value = contact.contact,
            )
        }
    }
    // The closing note sits outside the if/else, so it appears in both branches.
    Text(
        text = i18n.t("cmk.safe.emergency.no_external_request"),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
