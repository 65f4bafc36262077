/*
 * Builds the child-facing safety screen from `CmkController` state and `KidsI18n` keys, and routes
 * user actions back to the controller. Short-lived UI state lives in `remember` values and is
 * seeded from `debugInitialPanel`: the SOS dialog, the report draft and the clear confirmation.
 * Safety posture is computed once per composition from `guardianLinked` and the connection mode.
 * Its level, along with security event severity, is turned into a banner tone by the two private
 * mappers at the end. User actions leave the page through `retryFoundation`, `submitSafetyReport`,
 * `clearLocalSafetyReports` and the `onOpenGuardian` callback.
 */
package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.oblarex.kids.cmk.foundation.EmergencyResourceRegistry
import com.oblarex.kids.cmk.foundation.FoundationFailure
import com.oblarex.kids.cmk.foundation.FoundationFailureMapper
import com.oblarex.kids.cmk.foundation.ReportCategory
import com.oblarex.kids.cmk.foundation.ReportPolicy
import com.oblarex.kids.cmk.foundation.SafetyPostureLevel
import com.oblarex.kids.cmk.foundation.SafetyPosturePolicy
import com.oblarex.kids.cmk.foundation.SecurityEvent
import com.oblarex.kids.cmk.foundation.SecurityEventPolicy
import com.oblarex.kids.cmk.foundation.SecurityEventSeverity
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.components.CmkCard
import com.oblarex.kids.cmk.foundation.ui.components.CmkDangerButton
import com.oblarex.kids.cmk.foundation.ui.components.CmkDivider
import com.oblarex.kids.cmk.foundation.ui.components.CmkFilterChip
import com.oblarex.kids.cmk.foundation.ui.components.CmkIcons
import com.oblarex.kids.cmk.foundation.ui.components.CmkKeyValueRow
import com.oblarex.kids.cmk.foundation.ui.components.CmkPrimaryButton
import com.oblarex.kids.cmk.foundation.ui.components.CmkSecondaryButton
import com.oblarex.kids.cmk.foundation.ui.components.CmkSectionTitle
import com.oblarex.kids.cmk.foundation.ui.components.CmkStatusBanner
import com.oblarex.kids.cmk.foundation.ui.components.CmkTone
import com.oblarex.kids.cmk.foundation.ui.components.CmkTextField
import com.oblarex.kids.cmk.foundation.ui.components.SosConfirmDialog
import com.oblarex.kids.cmk.foundation.ui.theme.CmkSpacing

/**
 * Controller fields are read directly during composition, so every section reflects whatever the
 * controller exposes at the latest recomposition. All local flags are lost when the page leaves
 * composition.
 */
@Composable
fun SafePage(
    i18n: KidsI18n,
    controller: CmkController,
    localeTag: String,
    modifier: Modifier = Modifier,
    onOpenGuardian: () -> Unit,
    guardianLinked: Boolean,
    debugInitialPanel: String? = null
) {
    // `debugInitialPanel` is read only when these values are first remembered, so changing it
    // later has no effect. "report" opens the report panel, "sos" opens the SOS dialog, and null
    // or any other value starts with both closed.
    var reportOpen by remember { mutableStateOf(debugInitialPanel == "report") }
    var reportCategory by remember { mutableStateOf(ReportCategory.UnsafeContent) }
    // The seeded preview text has more than 3 trimmed characters, so the submit button is already
    // enabled in the report preview.
    var reportText by remember { mutableStateOf(if (debugInitialPanel == "report") "synthetic debug preview" else "") }
    var sosConfirm by remember { mutableStateOf(debugInitialPanel == "sos") }
    // Set only by confirming the dialog. Nothing on this page resets it, so the acknowledged state
    // persists until the page leaves composition.
    var sosAcknowledged by remember { mutableStateOf(false) }
    // Recomputed on each recomposition from `localeTag`, and used only by the emergency resources
    // card.
    val region = EmergencyResourceRegistry.regionFor(localeTag)
    var clearConfirm by remember { mutableStateOf(false) }
    // Only Mock and Live count as online. Any other connection mode makes `online` false, which
    // feeds into the posture level below.
    val online = controller.connectionMode == CmkConnectionMode.Mock || controller.connectionMode == CmkConnectionMode.Live
    val posture = controller.safetyPosture(guardianLinked = guardianLinked, online = online)

    // The dialog is emitted before the page content. Cancel only closes it and leaves
    // `sosAcknowledged` unchanged, so an earlier acknowledgement remains shown.
    if (sosConfirm) {
        SosConfirmDialog(
            title = i18n.t("cmk.safe.sos.confirm.title"),
            body = i18n.t("cmk.safe.sos.confirm.body"),
            confirmLabel = i18n.t("cmk.safe.sos.confirm.action"),
            cancelLabel = i18n.t("cmk.safe.sos.cancel"),
            onConfirm = {
                sosConfirm = false
                sosAcknowledged = true
                // Only the local acknowledgement is recorded; no emergency dispatch or network transmission happens here.
            },
            onCancel = { sosConfirm = false }
        )
    }

    CmkPage(iconRes = CmkIcons.safe, title = i18n.t("cmk.safe.title"), subtitle = i18n.t("cmk.safe.subtitle"), modifier = modifier) {
        CmkStatusBanner(
            tone = CmkTone.Info,
            title = i18n.t("cmk.safe.boundary.title"),
            body = i18n.t("cmk.safe.boundary.body"),
            icon = CmkIcons.info
        )

        // ── Safety posture ──
        CmkSectionTitle(i18n.t("cmk.safety.posture.title"))
        CmkCard {
            CmkStatusBanner(
                tone = postureTone(posture),
                title = i18n.t(SafetyPosturePolicy.titleKey(posture)),
                body = i18n.t(SafetyPosturePolicy.bodyKey(posture))
            )
            // Protected needs no action, so no line is shown for it.
            SafetyPosturePolicy.actionKey(posture)?.let {
                CmkKeyValueRow(label = i18n.t("cmk.safety.posture.reason"), value = i18n.t(it))
            }
        }

        // ── Connection / failure states ──
        if (controller.connectionMode == CmkConnectionMode.Offline) {
            // Offline mode gets its own banner with a retry action. It has no condition on
            // `foundationFailure`.
            CmkStatusBanner(
                tone = CmkTone.Offline,
                title = i18n.t("cmk.safety.network.offline.title"),
                body = i18n.t("cmk.safety.network.offline.body"),
                icon = CmkIcons.offline,
                actionLabel = i18n.t("common.action.retry"),
                onAction = controller::retryFoundation
            )
        }
        // Excluding Offline mode here means at most one of the two connection banners appears. A
        // failure other than `None` is shown only while the mode is not Offline.
        if (controller.connectionMode != CmkConnectionMode.Offline && controller.foundationFailure != FoundationFailure.None) {
            // Retryable failures are shown as warnings and the rest as errors. Both banners offer
            // the same retry action.
            val tone = if (FoundationFailureMapper.isRetryable(controller.foundationFailure)) CmkTone.Warning else CmkTone.Error
            CmkStatusBanner(
                tone = tone,
                title = i18n.t(FoundationFailureMapper.key(controller.foundationFailure)),
                body = i18n.t("cmk.safety.network.recovery.body"),
                icon = CmkIcons.warning,
                actionLabel = i18n.t("common.action.retry"),
                onAction = controller::retryFoundation
            )
        }

        // ── SOS: confirmation and local acknowledgement ──
        CmkSectionTitle(i18n.t("cmk.safe.sos.title"))
        CmkCard {
            // The body text switches to the acknowledged message once the dialog has been
            // confirmed.
            val sosBody = if (sosAcknowledged) i18n.t("cmk.safe.sos.acknowledged") else i18n.t("cmk.safe.sos.body")
            CmkDangerButton(
                text = i18n.t("cmk.safe.sos.open"),
                icon = CmkIcons.sos,
                onClick = { sosConfirm = true }
            )
            Spacer(Modifier.height(CmkSpacing.md))
            // The tone moves from `Neutral` to `Success` after acknowledgement, together with the
            // body text above.
            CmkStatusBanner(tone = if (sosAcknowledged) CmkTone.Success else CmkTone.Neutral, title = i18n.t("cmk.safe.sos.title"), body = sosBody)
        }

        // ── Reports ──
        CmkSectionTitle(i18n.t("cmk.safe.actions.title"))
        CmkCard {
            CmkSecondaryButton(label = i18n.t("cmk.safe.report.open"), icon = CmkIcons.warning, onClick = { reportOpen = true })
            Spacer(Modifier.height(CmkSpacing.md))
            // While the panel is closed, a neutral banner stands in for the form. The open button
            // stays visible in both states.
            if (reportOpen) {
                // Options come from every ReportCategory entry, labelled by ReportPolicy's keys.
                Text(i18n.t("cmk.safe.report.category"), style = MaterialTheme.typography.bodyMedium)
                // Horizontal scrolling keeps all category chips on one row, however many
                // categories or however long the translated labels.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(CmkSpacing.sm)) {
                    ReportCategory.entries.forEach { category ->
                        CmkFilterChip(i18n.t(ReportPolicy.categoryKey(category)), reportCategory == category, { reportCategory = category })
                    }
                }
                // take(280) truncates pasted input as well as typed input, so the field never
                // holds more than 280 characters.
                CmkTextField(
                    value = reportText,
                    onValueChange = { reportText = it.take(280) },
                    label = i18n.t("cmk.safe.report.details")
                )
                // After a submit, the panel closes and the draft text is cleared, but
                // `reportCategory` is kept, so a reopened panel starts on the last chosen
                // category.
                Spacer(Modifier.height(CmkSpacing.sm))
                // Submit stays disabled until the trimmed text has at least 3 characters, so "  ab
                // " (trimmed length 2) cannot be sent.
                CmkPrimaryButton(
                    text = i18n.t("cmk.safe.report.submit"),
                    icon = CmkIcons.warning,
                    enabled = reportText.trim().length >= 3,
                    onClick = {
                        controller.submitSafetyReport(reportCategory, reportText.trim())
                        reportOpen = false
                        reportText = ""
                    }
                )
            } else {
                CmkStatusBanner(tone = CmkTone.Neutral, title = i18n.t("common.status.disabled"), body = i18n.t("cmk.safe.report.category.body"))
            }
            // This warning depends only on the controller flag, so it can appear whether the
            // report panel is open or closed.
            if (controller.reportDuplicateBlocked) {
                CmkStatusBanner(tone = CmkTone.Warning, title = i18n.t("cmk.safe.report.duplicate"), icon = CmkIcons.warning)
            }
            // Recorded on this device only: the status key never says "sent" for it.
            controller.lastSafetyReport?.let {
                // The row shows the last report's category label next to its status label. It is
                // absent while `lastSafetyReport` is null.
                CmkKeyValueRow(i18n.t(ReportPolicy.categoryKey(it.category)), i18n.t(ReportPolicy.statusKey(it.status)))
            }
        }

        // ── Recent security events ──
        CmkSectionTitle(i18n.t("cmk.safety.events.title"))
        CmkCard {
            // The security event list is delegated. Each entry can be drawn with
            // `SecurityEventRow` below.
            SecurityEvents(controller, i18n)
        }

        // ── Safety preferences ──
        CmkSectionTitle(i18n.t("cmk.safety.notifications.title"))
        CmkCard {
            // Notification preferences and family settings share one card, separated by a divider.
            Notifications(i18n, controller)
            CmkDivider()
            FamilySettingsContent(i18n, controller)
        }

        // ── Review ──
        CmkSectionTitle(i18n.t("cmk.safety.review.title"))
        CmkCard {
            // Only offline mode or an Offline failure marks review as unavailable. Other failures
            // still show the normal review text.
            val reviewValue = if (controller.connectionMode == CmkConnectionMode.Offline || controller.foundationFailure == FoundationFailure.Offline) i18n.t("cmk.safety.review.unavailable") else i18n.t("cmk.safety.review.body")
            // The row label reuses the section title key.
            CmkKeyValueRow(i18n.t("cmk.safety.review.title"), reviewValue)
            SafePageGuardianReviewContent(i18n, controller)
            Spacer(Modifier.height(CmkSpacing.sm))
            // Refresh calls the same `retryFoundation` as the connection banners, so all three
            // trigger one recovery path.
            CmkSecondaryButton(label = i18n.t("cmk.safety.review.refresh"), icon = CmkIcons.refresh, onClick = controller::retryFoundation)
        }

        // ── Emergency resources ──
        CmkCard {
            // Receives the region derived from `localeTag` at the top of the page.
            SafePageEmergencyContent(i18n, region)
        }

        // ── Trusted guardian ──
        CmkCard {
            // The guardian entry: its action opens the parent gate, or the guardian page when
            // already unlocked.
            CmkStatusBanner(
                tone = CmkTone.Neutral,
                title = i18n.t("cmk.family.guardian.hint"),
                icon = CmkIcons.guardian,
                actionLabel = i18n.t("cmk.family.guardian.open"),
                onAction = onOpenGuardian
            )
        }

        // ── Runtime integrations ──
        CmkSectionTitle(i18n.t("cmk.safe.integration.title"))
        CmkCard {
            // The parent, school and insights rows show the unavailable label in every state.
            CmkKeyValueRow(i18n.t("cmk.safety.integration.parent"), i18n.t("cmk.integration.unavailable"))
            CmkKeyValueRow(i18n.t("cmk.safety.integration.school"), i18n.t("cmk.integration.unavailable"))
            CmkKeyValueRow(i18n.t("cmk.safety.integration.insights"), i18n.t("cmk.integration.unavailable"))
            // The workflow row repeats the Mock-or-Live test used for `online`, so it reads ready
            // exactly when posture was computed as online.
            CmkKeyValueRow(i18n.t("cmk.safety.integration.workflow"), if (controller.connectionMode == CmkConnectionMode.Mock || controller.connectionMode == CmkConnectionMode.Live) i18n.t("cmk.integration.ready") else i18n.t("cmk.integration.unavailable"))
        }

        // ── Session summary and clearing the local session ──
        CmkSectionTitle(i18n.t("cmk.safe.session.title"))
        CmkCard {
            // The Home page's zoom and reduced-motion settings.
            CmkKeyValueRow(i18n.t("cmk.safe.preference.readability"), onOff(i18n, controller.zoomLayout))
            // Both rows are display-only here, and `onOff` turns each boolean into a label.
            CmkKeyValueRow(i18n.t("cmk.safe.preference.motion"), onOff(i18n, controller.reduceMotion))
            Spacer(Modifier.height(CmkSpacing.sm))
            // Clearing takes two taps: the first shows what is removed and kept, the second clears.
            if (!clearConfirm) {
                CmkSecondaryButton(label = i18n.t("cmk.safe.session.clear"), onClick = { clearConfirm = true }, danger = true)
            } else {
                CmkStatusBanner(tone = CmkTone.Warning, title = i18n.t("cmk.safety.clear.confirm.title"), body = i18n.t("cmk.safety.clear.confirm.body"))
                Text(i18n.t("cmk.safety.clear.effect"), style = MaterialTheme.typography.labelMedium)
                Text(i18n.t("cmk.safety.clear.removes"), style = MaterialTheme.typography.bodyMedium)
                Text(i18n.t("cmk.safety.clear.keeps"), style = MaterialTheme.typography.bodyMedium)
                // Confirming clears the local safety reports and then drops back to the single
                // clear button. Cancel drops back without calling the controller.
                CmkDangerButton(text = i18n.t("cmk.safe.session.clear"), onClick = { controller.clearLocalSafetyReports(); clearConfirm = false })
                CmkSecondaryButton(label = i18n.t("cmk.safety.clear.cancel"), onClick = { clearConfirm = false })
            }
        }
    }
}

/**
 * Acknowledged events get neither an action label nor a handler, so the banner shows no button for
 * them. Critical events use the warning icon and all other severities use the info icon.
 */
@Composable
internal fun SecurityEventRow(i18n: KidsI18n, event: SecurityEvent, onAcknowledge: () -> Unit) {
    val tone = severityTone(event.severity)
    CmkStatusBanner(
        tone = tone,
        title = i18n.t(SecurityEventPolicy.titleKey(event.kind)),
        body = i18n.t(SecurityEventPolicy.bodyKey(event.kind)),
        icon = if (event.severity == SecurityEventSeverity.Critical) CmkIcons.warning else CmkIcons.info,
        actionLabel = if (event.acknowledged) null else i18n.t("cmk.safety.events.ack"),
        onAction = if (event.acknowledged) null else onAcknowledge
    )
}

/**
 * The `when` has no `else` branch, so adding a severity value stops compilation until it is mapped
 * here. `Critical` is shown with the error tone.
 */
private fun severityTone(severity: SecurityEventSeverity): CmkTone = when (severity) {
    SecurityEventSeverity.Info -> CmkTone.Info
    SecurityEventSeverity.Warning -> CmkTone.Warning
    SecurityEventSeverity.Critical -> CmkTone.Error
}

/**
 * Each posture level maps to one tone, and `Unknown` falls back to neutral. As with
 * `severityTone`, a new level must be added here before the code compiles.
 */
private fun postureTone(level: SafetyPostureLevel): CmkTone = when (level) {
    SafetyPostureLevel.Protected -> CmkTone.Success
    SafetyPostureLevel.Attention -> CmkTone.Warning
    SafetyPostureLevel.AtRisk -> CmkTone.Error
    SafetyPostureLevel.Unknown -> CmkTone.Neutral
}
