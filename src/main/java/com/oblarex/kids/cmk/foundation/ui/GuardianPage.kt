/*
 * Renders the guardian page in Compose: when the controller's role is not Guardian it shows only a
 * locked banner and an unlock button, and otherwise it stacks cards for security, PIN policy, the
 * child device, consent, data requests and the session. GuardianPage reads state from
 * CmkController and hands it to the section functions below. Those functions show controller
 * fields and call controller methods such as grantConsent, requestDsar or the family settings
 * setters from click handlers. The only local state is the revoke-confirmation flag, and every
 * visible string is looked up through KidsI18n keys.
 */
package com.oblarex.kids.cmk.foundation.ui

import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.oblarex.kids.cmk.foundation.DeviceIntegrity
import com.oblarex.kids.cmk.foundation.DeviceSecurityPolicy
import com.oblarex.kids.cmk.foundation.DsarKind
import com.oblarex.kids.cmk.foundation.DsarPolicy
import com.oblarex.kids.cmk.foundation.FamilyCapability
import com.oblarex.kids.cmk.foundation.FamilySettingsPolicy
import com.oblarex.kids.cmk.foundation.GuardianDeviceBindingPosture
import com.oblarex.kids.cmk.foundation.GuardianPolicy
import com.oblarex.kids.cmk.foundation.ReminderCadence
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
    // The early return comes before the remember call below, so the revoke flag only exists in the
    // Guardian branch and starts again at false each time the role changes to Guardian; a pending
    // confirmation does not survive a lock and unlock.
    if (controller.role != CmkRole.Guardian) {
        CmkPage(
            iconRes = CmkIcons.guardian,
            title = i18n.t("cmk.guardian.title"),
            subtitle = i18n.t("cmk.guardian.locked.subtitle"),
            modifier = modifier,
        ) {
            CmkStatusBanner(
                tone = CmkTone.Warning,
                title = i18n.t("cmk.guardian.locked.title"),
                body = i18n.t("cmk.guardian.locked.body"),
                icon = CmkIcons.lock,
            )
            CmkPrimaryButton(
                text = i18n.t("cmk.guardian.unlock"),
                onClick = onOpenGuardian,
                icon = CmkIcons.lock,
            )
        }
        return
    }

    // When true, the single revoke button is replaced by a confirm banner with confirm and cancel
    // buttons; this flag lives only in this composition, not in the controller.
    var confirmRevoke by remember { mutableStateOf(false) }
    // Read once so the warning block and securitySection show the same integrity snapshot during
    // one composition.
    val integrity = controller.deviceIntegrity

    CmkPage(
        iconRes = CmkIcons.guardian,
        title = i18n.t("cmk.guardian.title"),
        subtitle = i18n.t("cmk.guardian.subtitle"),
        modifier = modifier,
    ) {
        CmkStatusBanner(
            tone = CmkTone.Guardian,
            title = i18n.t("cmk.guardian.role.title"),
            body = i18n.t("cmk.guardian.role.body"),
            icon = CmkIcons.guardian,
        )

        // 设备完整性可疑时显示警告及信号列表。
        if (DeviceSecurityPolicy.requiresWarning(integrity)) {
            CmkStatusBanner(
                tone = CmkTone.Warning,
                title = i18n.t("cmk.guardian.integrity.warning.title"),
                body = i18n.t("cmk.guardian.integrity.warning.body"),
                icon = CmkIcons.warning,
            )
            // The signals are joined with ", ", so an empty list gives an empty value, and signals
            // ["a","b"] give "a, b".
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
        // childSection ends with the family member list, so family members appear inside this
        // card, not in a card of their own.
        CmkCard { childSection(i18n, controller) }

        // ── Consent ──
        CmkSectionTitle(i18n.t("cmk.guardian.consent.title"))
        ConsentCard(i18n, controller)

        // 上次 Guardian 操作的结果: 成功显示成功横幅, 否则显示返回的错误码。
        controller.lastGuardianResult?.let { code ->
            val ok = code == "ok"
            // Only the exact string "ok" counts as success; any other code is shown as the body
            // without translation, and a null result shows no banner at all.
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
            icon = CmkIcons.check,
        )
        // The flow is revoke sets the flag, confirm calls revokeConsent and clears it, and cancel
        // clears it without calling the controller.
        if (!confirmRevoke) {
            // 撤销前先二次确认。
            CmkDangerButton(
                text = i18n.t("cmk.guardian.consent.revoke.action"),
                onClick = { confirmRevoke = true },
                enabled = !controller.guardianBusy,
                icon = CmkIcons.warning,
            )
        } else {
            CmkStatusBanner(
                tone = CmkTone.Error,
                title = i18n.t("cmk.guardian.consent.revoke.confirm.title"),
                body = i18n.t("cmk.guardian.consent.revoke.confirm.body"),
                icon = CmkIcons.warning,
            )
            // The flag is cleared in the same click as revokeConsent, so the page goes back to the
            // single revoke button whatever the outcome; the outcome then appears through
            // lastGuardianResult.
            CmkDangerButton(
                text = i18n.t("cmk.guardian.consent.revoke.confirm.action"),
                onClick = {
                    controller.revokeConsent()
                    confirmRevoke = false
                },
                enabled = !controller.guardianBusy,
            )
            // This button sets no enabled value, unlike the revoke buttons, which are disabled
            // while guardianBusy is true.
            CmkSecondaryButton(
                label = i18n.t("common.action.cancel"),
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

/** Device binding of the parent gate and the device-integrity result. */
@Composable
internal fun securitySection(i18n: KidsI18n, deviceBound: Boolean, integrity: DeviceIntegrity) {
    // Both rows map a Boolean straight to one of two keys, so there is no unknown or loading text
    // here.
    CmkKeyValueRow(i18n.t("cmk.guardian.security.binding"), i18n.t(if (deviceBound) "cmk.guardian.security.bound" else "cmk.guardian.security.unbound"))
    CmkKeyValueRow(i18n.t("cmk.guardian.security.integrity"), i18n.t(if (integrity.isCompromised) "cmk.guardian.security.compromised" else "cmk.guardian.security.clean"))
}

/** How the parent-gate PIN is kept on this device. */
@Composable
internal fun policySection(i18n: KidsI18n, deviceBindingPosture: GuardianDeviceBindingPosture) {
    // GuardianPolicy picks the translation key for the posture; when the caller passes none,
    // GuardianPage's default gives the NoPinConfigured key.
    CmkKeyValueRow(i18n.t("cmk.guardian.policy.device_binding"), i18n.t(GuardianPolicy.deviceBindingPostureKey(deviceBindingPosture)))
}

/**
 * The active child with switching between the synthetic children, the child's foundation
 * identity, notification preferences and device registration, then the family members.
 */
@Composable
internal fun childSection(i18n: KidsI18n, controller: CmkController) {
    // LocalContext can only be read during composition, so it is captured here for the register
    // click handler below.
    val context = LocalContext.current
    // childLabel returns a key that is translated here, not display text.
    CmkKeyValueRow(i18n.t("cmk.guardian.child.active"), i18n.t(controller.childLabel()))
    // The foundation data belongs to the active child, so it is loaded again after a switch.
    CmkSecondaryButton(i18n.t("cmk.guardian.child.switch"), { controller.switchIdentity(); controller.retryFoundation() }, icon = CmkIcons.childAvatar)
    val identity = controller.foundationIdentity
    // identity stays null until the foundation data has loaded, and each row then shows "-".
    CmkKeyValueRow(i18n.t("cmk.guardian.child.profile"), identity?.childProfileId ?: "-")
    CmkKeyValueRow(i18n.t("cmk.guardian.child.age_band"), identity?.ageBand ?: "-")
    val prefs = controller.foundationNotificationPrefs
    // When prefs is null, onOff returns "-" for both rows, and it does the same for a null field.
    CmkKeyValueRow(i18n.t("cmk.guardian.child.digest"), onOff(i18n, prefs?.guardianDigest))
    CmkKeyValueRow(i18n.t("cmk.guardian.child.safety_alerts"), onOff(i18n, prefs?.safetyAlerts))
    val device = controller.foundationDevice
    // The device id is shown only once a device exists; until then the page offers registration.
    if (device != null) {
        CmkKeyValueRow(i18n.t("cmk.guardian.child.device"), device.deviceId)
    } else {
        // Settings.Secure.getString can return null, and orEmpty turns that into an empty string,
        // so registerFoundationDevice always receives a non-null String, possibly empty.
        CmkSecondaryButton(
            i18n.t("cmk.guardian.child.device.register"),
            { controller.registerFoundationDevice(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()) },
            icon = CmkIcons.check,
        )
    }
    CmkDivider()
    FamilyMembersContent(controller, i18n)
}

/** The enabled or disabled text of a setting; "-" while it is not known. */
internal fun onOff(i18n: KidsI18n, value: Boolean?): String =
    value?.let { i18n.t(if (it) "common.status.enabled" else "common.status.disabled") } ?: "-"

/** Data export and delete requests, the requests made so far, and the family settings. */
@Composable
internal fun dataSection(i18n: KidsI18n, controller: CmkController) {
    // Only the two controls with these ids pass the filter, and they are drawn in the order they
    // have in guardianControls.
    CmkContent.guardianControls.filter { it.id == "data_export" || it.id == "data_delete" }.forEach { control ->
        Text(i18n.t(control.titleKey), style = MaterialTheme.typography.titleSmall)
        Text(i18n.t(control.bodyKey), style = MaterialTheme.typography.bodyMedium)
        // Inside the filter any id other than "data_export" can only be "data_delete", so it maps
        // to Delete.
        val kind = if (control.id == "data_export") DsarKind.Export else DsarKind.Delete
        // The button style comes from the control's destructive flag, not from its kind; both
        // styles call requestDsar with the same kind.
        if (control.destructive) {
            CmkDangerButton(text = i18n.t(control.actionKey), onClick = { controller.requestDsar(kind) })
        } else {
            CmkPrimaryButton(text = i18n.t(control.actionKey), onClick = { controller.requestDsar(kind) })
        }
    }
    // Shows the status of the most recent request as an info banner; with no request yet nothing
    // is drawn.
    controller.lastDsarRequest?.let { CmkStatusBanner(tone = CmkTone.Info, title = i18n.t(DsarPolicy.statusKey(it.status))) }
    Text(i18n.t("cmk.guardian.data.requests"), style = MaterialTheme.typography.titleSmall)
    // The empty text and the rows below never appear together, because forEach over an empty list
    // draws nothing.
    if (controller.dsarRequests.isEmpty()) Text(i18n.t("cmk.guardian.data.requests.empty"), style = MaterialTheme.typography.bodyMedium)
    controller.dsarRequests.forEach {
        // Any kind other than Export is labelled with the delete title.
        CmkKeyValueRow(i18n.t(if (it.kind == DsarKind.Export) "cmk.guardian.data.export.title" else "cmk.guardian.data.delete.title"), i18n.t(DsarPolicy.statusKey(it.status)))
    }
    CmkDivider()
    FamilySettingsContent(i18n, controller)
}

/**
 * The family's notification, safety-alert and reminder settings; the controller saves them and
 * sends them to the gateway. Only a viewer who may manage them can change them.
 */
@Composable
internal fun FamilySettingsContent(i18n: KidsI18n, controller: CmkController) {
    val settings = controller.familySettings
    // The capabilities are read once and checked twice: ManageFamilySettings for both toggles and
    // ManageReminders for the cadence chips, so a viewer may hold one right without the other.
    val caps = controller.viewerCapabilities()
    SettingsToggleRow(i18n.t("cmk.family.settings.notifications"), settings.notificationsEnabled, FamilyCapability.ManageFamilySettings in caps) { controller.setNotificationsEnabled(it) }
    SettingsToggleRow(i18n.t("cmk.family.settings.safety_alerts"), settings.safetyAlertsEnabled, FamilyCapability.ManageFamilySettings in caps) { controller.setSafetyAlertsEnabled(it) }
    Text(i18n.t("cmk.family.settings.cadence"), style = MaterialTheme.typography.bodyMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip per ReminderCadence entry in declaration order; a chip is marked selected only
        // when it equals settings.reminderCadence, so at most one is marked.
        ReminderCadence.entries.forEach { cadence ->
            CmkFilterChip(i18n.t(FamilySettingsPolicy.cadenceKey(cadence)), settings.reminderCadence == cadence, { controller.setReminderCadence(cadence) }, FamilyCapability.ManageReminders in caps)
        }
    }
}

/** Idle time left before the guardian session relocks, the child session time left, and lock. */
@Composable
internal fun sessionSection(i18n: KidsI18n, controller: CmkController, onLock: () -> Unit) {
    // The template holds a "{s}" placeholder; an idle time of 42 replaces it with "42".
    val seconds = i18n.t("cmk.guardian.session.seconds")
    CmkKeyValueRow(i18n.t("cmk.guardian.session.idle"), seconds.replace("{s}", controller.guardianIdleRemainingSec().toString()))
    // sessionRemainingSec is nullable, and null shows "-"; the idle value above is always
    // formatted.
    CmkKeyValueRow(i18n.t("cmk.guardian.session.child"), controller.sessionRemainingSec()?.let { seconds.replace("{s}", it.toString()) } ?: "-")
    // Locking is left to the caller through onLock; this section changes no controller state
    // itself.
    CmkSecondaryButton(i18n.t("cmk.guardian.session.lock"), onLock, icon = CmkIcons.lock)
}
