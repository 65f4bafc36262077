package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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
import com.oblarex.kids.cmk.foundation.SafetyPostureLevel
import com.oblarex.kids.cmk.foundation.SecurityEvent
import com.oblarex.kids.cmk.foundation.SecurityEventPolicy
import com.oblarex.kids.cmk.foundation.SecurityEventSeverity
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.components.CmkCard
import com.oblarex.kids.cmk.foundation.ui.components.CmkIcons
import com.oblarex.kids.cmk.foundation.ui.components.CmkSectionTitle
import com.oblarex.kids.cmk.foundation.ui.components.CmkStatusBanner
import com.oblarex.kids.cmk.foundation.ui.components.CmkTone
import com.oblarex.kids.cmk.foundation.ui.components.SosConfirmDialog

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
    // remember reads debugInitialPanel only on first composition, so a later change to that
    // argument does not reopen or close a panel.
    var reportOpen by remember { mutableStateOf(debugInitialPanel == "report") }
    var reportCategory by remember { mutableStateOf(ReportCategory.UnsafeContent) }
    // Prefilling 23 characters makes the submit button enabled as soon as the debug report panel
    // opens, because the trimmed text is already at least 3 characters long.
    var reportText by remember { mutableStateOf(if (debugInitialPanel == "report") "synthetic debug preview" else "") }
    var sosConfirm by remember { mutableStateOf(debugInitialPanel == "sos") }
    var sosAcknowledged by remember { mutableStateOf(false) }
    val region = EmergencyResourceRegistry.regionFor(localeTag)
    // Mock counts as online, so posture, and the workflow integration row below, treat a mock
    // connection the same as a live one.
    val online = controller.connectionMode == CmkConnectionMode.Mock || controller.connectionMode == CmkConnectionMode.Live
    val posture = controller.safetyPosture(guardianLinked = guardianLinked, online = online)

    // The dialog closes itself before it sets the acknowledgement, and dismissing it leaves the
    // acknowledgement unchanged.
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
            onDismiss = { sosConfirm = false }
        )
    }

    CmkPage(icon = CmkIcons.Safe, title = i18n.t("cmk.safe.title"), subtitle = i18n.t("cmk.safe.subtitle"), modifier = modifier) {
        CmkStatusBanner(
            tone = CmkTone.Info,
            title = i18n.t("cmk.safe.boundary.title"),
            body = i18n.t("cmk.safe.boundary.body"),
            icon = CmkIcons.Info
        )

        // ── Safety posture ──
        CmkSectionTitle(i18n.t("cmk.safety.posture.title"))
        CmkCard {
            CmkPropertyRow(
                label = i18n.t("cmk.safety.posture.title"),
                value = posture.render(i18n),
                tone = postureTone(posture)
            )
            CmkPropertyRow(
                label = i18n.t("cmk.safety.posture.reason"),
                value = i18n.t(posture.reasonKey)
            )
            // Telemetry reads as enabled only when the payload value equals true. A missing key or
            // a non-boolean value shows as disabled.
            CmkPropertyRow(
                label = i18n.t("cmk.safe.boundary.telemetry"),
                value = if (controller.settings.payload["telemetry"] == true) i18n.t("common.status.enabled") else i18n.t("common.status.disabled"),
                divider = false
            )
        }

        // ── Connection / failure states ──
        if (controller.connectionMode == CmkConnectionMode.Offline) {
            CmkStatusBanner(
                tone = CmkTone.Offline,
                title = i18n.t("cmk.safety.network.offline.title"),
                body = i18n.t("cmk.safety.network.offline.body"),
                icon = CmkIcons.Offline,
                actionLabel = i18n.t("common.action.retry"),
                onAction = controller::retryFoundation
            )
        }
        // While offline only the offline banner shows, so the two retry banners never stack. A
        // retryable failure is shown as a warning and any other failure as an error.
        if (controller.connectionMode != CmkConnectionMode.Offline && controller.foundationFailure != FoundationFailure.None) {
            val tone = if (FoundationFailureMapper.isRetryable(controller.foundationFailure)) CmkTone.Warning else CmkTone.Error
            CmkStatusBanner(
                tone = tone,
                title = i18n.t(FoundationFailureMapper.key(controller.foundationFailure)),
                body = i18n.t("cmk.safety.network.recovery.body"),
                icon = CmkIcons.Warning,
                actionLabel = i18n.t("common.action.retry"),
                onAction = controller::retryFoundation
            )
        }

        // ── SOS: confirmation and local acknowledgement ──
        CmkSectionTitle(i18n.t("cmk.safe.sos.title"))
        CmkCard {
            // Nothing on this page sets sosAcknowledged back to false, so the acknowledged text
            // stays for as long as this composition is kept.
            val sosBody = if (sosAcknowledged) i18n.t("cmk.safe.sos.acknowledged") else i18n.t("cmk.safe.sos.body")
            CmkPrimaryAction(
                label = i18n.t("cmk.safe.sos.open"),
                leadingIcon = CmkIcons.Sos,
                destructive = true,
                onClick = { sosConfirm = true }
            )
            Spacer(Modifier.height(KidsSpacing.md))
            CmkEmptyState(title = i18n.t("cmk.safe.sos.title"), body = sosBody)
        }

        // ── Reports ──
        CmkSectionTitle(i18n.t("cmk.safe.actions.title"))
        CmkCard {
            // Opening the report panel keeps the previously chosen category. Submitting closes the
            // panel and clears only the text.
            CmkPrimaryAction(label = i18n.t("cmk.safe.report.open"), leadingIcon = CmkIcons.Report, tonal = true, onClick = { reportOpen = true })
            Spacer(Modifier.height(KidsSpacing.md))
            if (reportOpen) {
                // Options come from every wire value, and an unrecognised raw selection maps
                // through fromRawOrFallback instead of failing.
                CmkSelectControl(
                    label = i18n.t("cmk.safe.report.category"),
                    options = ReportCategory.wireValues.map { raw ->
                        CmkSelectOption(raw, i18n.t(FoundationFailureMapper.reportKey(ReportCategory.fromRawOrFallback(raw))))
                    },
                    selectedValue = reportCategory.wire,
                    leadingIcon = CmkIcons.Report,
                    onSelected = { reportCategory = ReportCategory.fromRawOrFallback(it) }
                )
                // take(280) truncates pasted input as well as typed input, so stored text never
                // exceeds the limit passed as maxLength.
                CmkTextField(
                    value = reportText,
                    onValueChange = { reportText = it.take(280) },
                    label = i18n.t("cmk.safe.report.details"),
                    leadingIcon = CmkIcons.Report,
                    onClearNavigationFocus = controller::clearNavigationFocus,
                    maxLength = 280
                )
                Spacer(Modifier.height(KidsSpacing.sm))
                // Submit stays disabled until the trimmed text has at least 3 characters, so "  ab
                // " (trimmed length 2) cannot be sent. The retryKey is built from the category
                // wire value and the trimmed length only, so "hello  " contributes "5".
                CmkPrimaryAction(
                    label = i18n.t("cmk.safe.report.submit"),
                    leadingIcon = CmkIcons.Report,
                    enabled = reportText.trim().length >= 3,
                    onClick = {
                        controller.submitReport(
                            ReportRequest(
                                category = reportCategory,
                                details = reportText.trim(),
                                retryKey = crc("report", reportCategory.wire, reportText.trim().length.toString())
                            )
                        )
                        reportOpen = false
                        reportText = ""
                    }
                )
            } else {
                CmkEmptyState(title = i18n.t("common.status.disabled"), body = i18n.t("cmk.safe.report.category.body"))
            }
        }

        // ── Recent security events ──
        CmkSectionTitle(i18n.t("cmk.safety.events.title"))
        CmkCard {
            if (controller.securityEvents.isEmpty()) {
                CmkEmptyState(title = i18n.t("cmk.safety.events.empty"), icon = CmkIcons.Safe)
            } else {
                // Show only meaningful events.
                val visible = controller.securityEvents.filter { it.meaningful }.take(3)
                // At most three meaningful events are shown. Spacers go only between rows, never
                // after the last one.
                visible.forEachIndexed { index, event ->
                    SecurityEventRow(i18n = i18n, event = event, onAcknowledge = { controller.acknowledgeSecurityEvent(event.id) })
                    if (index != visible.lastIndex) Spacer(Modifier.height(KidsSpacing.sm))
                }
            }
        }

        // ── Safety preferences ──
        CmkSectionTitle(i18n.t("cmk.safety.notifications.title"))
        CmkCard {
            val prefs = controller.safetyPrefs
            listOf(
                i18n.t("cmk.safety.notifications.alerts") to prefs.alertsEnabled,
                i18n.t("cmk.safety.notifications.summary") to prefs.summaryEnabled,
                i18n.t("cmk.safety.notifications.authOnly") to prefs.authorityOnly
            ).forEachIndexed { index, (label, value) ->
                val divider = index != 2
                // The handler reads controller.safetyPrefs at click time rather than the captured
                // prefs, and replaces only the field at this row's index.
                CmkSwitch(
                    title = label,
                    body = if (value) i18n.t("common.status.enabled") else i18n.t("common.status.disabled"),
                    checked = value,
                    showDivider = divider,
                    onCheckedChange = { controller.setSafetyPrefs(safetyPrefs = controller.safetyPrefs.copy(alertsEnabled = if (index == 0) it else controller.safetyPrefs.alertsEnabled, summaryEnabled = if (index == 1) it else controller.safetyPrefs.summaryEnabled, authorityOnly = if (index == 2) it else controller.safetyPrefs.authorityOnly)) }
                )
            }
        }

        // ── Review ──
        CmkSectionTitle(i18n.t("cmk.safety.review.title"))
        CmkCard {
            // Only offline mode or NetworkFailure marks review as unavailable. Other failures
            // still show the normal review text.
            val reviewValue = if (controller.connectionMode == CmkConnectionMode.Offline || controller.foundationFailure == FoundationFailure.NetworkFailure) i18n.t("cmk.safety.review.unavailable") else i18n.t("cmk.safety.review.body")
            CmkPropertyRow(i18n.t("cmk.safety.review.title"), reviewValue, divider = false)
            Spacer(Modifier.height(KidsSpacing.sm))
            CmkSecondaryAction(label = i18n.t("cmk.safety.review.refresh"), leadingIcon = CmkIcons.Refresh, onClick = controller::retryFoundation)
        }

        // ── Emergency resources ──
        CmkCard {
            CmkEmergencyResources(i18n = i18n, region = region, evidence = EvidenceInfo(i18n.t("cmk.safety.evidence")), tone = CmkTone.Info)
        }

        // ── Trusted guardian ──
        CmkCard {
            // The guardian panel is always shown as unavailable here; onOpenGuardian is still
            // wired to its open action.
            CmkTrustedGuardianPanel(
                i18n = i18n,
                state = CmkTrustedGuardianPanelState.Unavailable,
                evidence = EvidenceInfo(i18n.t("cmk.safety.evidence")),
                tone = CmkTone.Neutral,
                onOpen = onOpenGuardian
            )
        }

        // ── Runtime integrations ──
        CmkSectionTitle(i18n.t("cmk.safe.integration.title"))
        CmkCard {
            CmkIntegrationStatusPanel(
                i18n = i18n,
                sections = listOf(
                    CmkIntegrationSection(i18n.t("cmk.safety.integration.parent"), i18n.t("cmk.integration.unavailable")),
                    CmkIntegrationSection(i18n.t("cmk.safety.integration.school"), i18n.t("cmk.integration.unavailable")),
                    CmkIntegrationSection(i18n.t("cmk.safety.integration.insights"), i18n.t("cmk.integration.unavailable")),
                    CmkIntegrationSection(i18n.t("cmk.safety.integration.workflow"), if (controller.connectionMode == CmkConnectionMode.Mock || controller.connectionMode == CmkConnectionMode.Live) i18n.t("cmk.integration.ready") else i18n.t("cmk.integration.unavailable"))
                )
            )
        }

        // ── Session summary and clearing the local session ──
        CmkSectionTitle(i18n.t("cmk.safe.session.title"))
        CmkCard {
            CmkPropertyRow(i18n.t("cmk.safe.preference.readability"), controller.readingMode.display(i18n))
            // When the payload has no motion entry, the name of MotionPreference.Standard is
            // shown.
            CmkPropertyRow(i18n.t("cmk.safe.preference.motion"), controller.settings.payload["motion"]?.toString() ?: MotionPreference.Standard.name, divider = false)
            Spacer(Modifier.height(KidsSpacing.sm))
            SettingsDestructiveAction(
                label = i18n.t("cmk.safe.session.clear"),
                body = i18n.t("cmk.safety.clear.confirm.body"),
                retained = i18n.t("cmk.safety.clear.keeps"),
                removed = i18n.t("cmk.safety.clear.removes"),
                consequenceLegend = i18n.t("cmk.safety.clear.effect"),
                confirmTitle = i18n.t("cmk.safety.clear.confirm.title"),
                destructiveLabel = i18n.t("cmk.safe.session.clear"),
                cancelLabel = i18n.t("cmk.safety.clear.cancel"),
                onClear = controller::forgetSession
            )
        }
    }
}

@Composable
private fun SecurityEventRow(i18n: KidsI18n, event: SecurityEvent, onAcknowledge: () -> Unit) {
    // An acknowledged event gets no action label and no handler, so it cannot be acknowledged
    // twice from this row.
    val tone = severityTone(event.severity)
    CmkStatusBanner(
        tone = tone,
        title = i18n.t(SecurityEventPolicy.titleKey(event.kind)),
        body = i18n.t(SecurityEventPolicy.bodyKey(event.kind)),
        icon = if (event.severity == SecurityEventSeverity.Critical) CmkIcons.Warning else CmkIcons.Info,
        actionLabel = if (event.acknowledged) null else i18n.t("cmk.safety.events.ack"),
        onAction = if (event.acknowledged) null else onAcknowledge
    )
}

/**
 * This when is exhaustive, so a new severity fails to compile until a tone is chosen for it here.
 */
private fun severityTone(severity: SecurityEventSeverity): CmkTone = when (severity) {
    SecurityEventSeverity.Info -> CmkTone.Info
    SecurityEventSeverity.Warning -> CmkTone.Warning
    SecurityEventSeverity.Critical -> CmkTone.Error
}

/**
 * This when is exhaustive, so a new posture level fails to compile until it is mapped to a tone
 * here.
 */
private fun postureTone(level: SafetyPostureLevel): CmkTone = when (level) {
    SafetyPostureLevel.Protected -> CmkTone.Success
    SafetyPostureLevel.Attention -> CmkTone.Warning
    SafetyPostureLevel.AtRisk -> CmkTone.Error
    SafetyPostureLevel.Unknown -> CmkTone.Neutral
}
