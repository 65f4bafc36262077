package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.oblarex.kids.cmk.foundation.DeviceSecurityPolicy
import com.oblarex.kids.cmk.foundation.GuardianDeviceBindingPosture
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.components.CmkCard
import com.oblarex.kids.cmk.foundation.ui.components.CmkDangerButton
import com.oblarex.kids.cmk.foundation.ui.components.CmkIcons
import com.oblarex.kids.cmk.foundation.ui.components.CmkKeyValueRow
import com.oblarex.kids.cmk.foundation.ui.components.CmkPrimaryButton
import com.oblarex.kids.cmk.foundation.ui.components.CmkSecondaryButton
import com.oblarex.kids.cmk.foundation.ui.components.CmkSectionTitle
import com.oblarex.kids.cmk.foundation.ui.components.CmkStatusBanner
import com.oblarex.kids.cmk.foundation.ui.components.CmkTone

/**
 * Guardian Access 页面。
 *
 * 非 Guardian 角色渲染只读锁定态(标题 + 解锁入口)。
 *
 * 设备完整性可疑时(DeviceIntegrity)显示警告及检测到的信号。
 *
 * Consent 动作经 CmkController 执行; 撤销须二次确认。
 */
@Composable
fun GuardianPage(
    i18n: KidsI18n,
    controller: CmkController,
    /** 本机是否已设备绑定。 */
    deviceBound: Boolean,
    onOpenGuardian: () -> Unit,
    onLock: () -> Unit,
    modifier: Modifier = Modifier,
    /** 设备绑定姿态。 */
    deviceBindingPosture: GuardianDeviceBindingPosture =
        GuardianDeviceBindingPosture.NoPinConfigured,
) {
    if (controller.role != CmkRole.Guardian) {
        CmkPage(
            icon = CmkIcons.Guardian,
            title = i18n.t("cmk.guardian.title"),
            subtitle = i18n.t("cmk.guardian.locked.subtitle"),
            modifier = modifier,
        ) {
            CmkStatusBanner(
                tone = CmkTone.Warning,
                title = i18n.t("cmk.guardian.locked.title"),
                body = i18n.t("cmk.guardian.locked.body"),
                icon = CmkIcons.Lock,
            )
            CmkPrimaryButton(
                text = i18n.t("cmk.guardian.unlock"),
                onClick = onOpenGuardian,
                icon = CmkIcons.Lock,
            )
        }
        // Returning here keeps every Guardian section and action out of the composition for other
        // roles, and the confirmation state below is never created for them.
        return
    }

    // Lives only in the composition through remember, so it resets to false if the page leaves the
    // composition; it is also cleared after a revoke or a cancel.
    var confirmRevoke by remember { mutableStateOf(false) }
    // Read once per composition so the warning check, the signal list and the security section all
    // use the same value.
    val integrity = controller.deviceIntegrity

    CmkPage(
        icon = CmkIcons.Guardian,
        title = i18n.t("cmk.guardian.title"),
        subtitle = i18n.t("cmk.guardian.subtitle"),
        modifier = modifier,
    ) {
        CmkStatusBanner(
            tone = CmkTone.Guardian,
            title = i18n.t("cmk.guardian.role.title"),
            body = i18n.t("cmk.guardian.role.body"),
            icon = CmkIcons.Guardian,
        )

        // 设备完整性可疑时显示警告及信号列表。
        if (DeviceSecurityPolicy.requiresWarning(integrity)) {
            CmkStatusBanner(
                tone = CmkTone.Warning,
                title = i18n.t("cmk.guardian.integrity.warning.title"),
                body = i18n.t("cmk.guardian.integrity.warning.body"),
                icon = CmkIcons.Warning,
            )
            // An empty signal list renders as an empty string, not a placeholder.
            CmkKeyValueRow(
                label = i18n.t("cmk.guardian.integrity.signals"),
                value = integrity.signals.joinToString(", "),
            )
        }

        // ── Security ──
        CmkSectionTitle(i18n.t("cmk.guardian.security.title"))
        CmkCard { securitySection(i18n, deviceBound, integrity) }

        // ── Policy ──
        CmkSectionTitle(i18n.t("cmk.guardian.policy.title"))
        CmkCard { policySection(i18n, deviceBindingPosture) }

        // ── Child Device ──
        CmkSectionTitle(i18n.t("cmk.guardian.child.title"))
        CmkCard { childSection(i18n, controller) }

        // ── Consent ──
        CmkSectionTitle(i18n.t("cmk.guardian.consent.title"))
        ConsentCard(i18n, controller)

        // 上次 Guardian 操作的结果: 成功显示成功横幅, 否则显示返回的错误码。
        controller.lastGuardianResult?.let { code ->
            val ok = code == "ok"
            // Only the exact code "ok" counts as success; any other code is shown raw as the error
            // body, and a null result hides the banner.
            CmkStatusBanner(
                tone = if (ok) CmkTone.Success else CmkTone.Error,
                title = i18n.t(
                    if (ok) "cmk.guardian.action.ok" else "cmk.guardian.action.failed",
                ),
                body = if (ok) null else code,
            )
        }

        // 授予 consent; 操作进行中时禁用。
        CmkPrimaryButton(
            text = i18n.t("cmk.guardian.consent.grant.action"),
            onClick = { controller.grantConsent() },
            enabled = !controller.guardianBusy,
            icon = CmkIcons.Check,
        )
        // Swaps the single revoke button for a warning, a confirm button and a cancel button, so a
        // revoke always takes two taps.
        if (!confirmRevoke) {
            // 撤销前先二次确认。
            CmkDangerButton(
                text = i18n.t("cmk.guardian.consent.revoke.action"),
                onClick = { confirmRevoke = true },
                enabled = !controller.guardianBusy,
                icon = CmkIcons.Warning,
            )
        } else {
            CmkStatusBanner(
                tone = CmkTone.Error,
                title = i18n.t("cmk.guardian.consent.revoke.confirm.title"),
                body = i18n.t("cmk.guardian.consent.revoke.confirm.body"),
                icon = CmkIcons.Warning,
            )
            // The confirmation closes as soon as the revoke is issued, whatever it returns; the
            // outcome appears in the result banner above.
            CmkDangerButton(
                text = i18n.t("cmk.guardian.consent.revoke.confirm.action"),
                onClick = {
                    controller.revokeConsent()
                    confirmRevoke = false
                },
                enabled = !controller.guardianBusy,
            )
            // Not tied to guardianBusy, so the confirmation can be dismissed while an action is
            // running.
            CmkSecondaryButton(
                text = i18n.t("common.action.cancel"),
                onClick = { confirmRevoke = false },
            )
        }

        // ── Data ──
        CmkSectionTitle(i18n.t("cmk.guardian.data.title"))
        CmkCard { dataSection(i18n, controller) }

        // ── Session ──
        CmkSectionTitle(i18n.t("cmk.guardian.session.title"))
        CmkCard { sessionSection(i18n, controller, onLock) }
    }
}
