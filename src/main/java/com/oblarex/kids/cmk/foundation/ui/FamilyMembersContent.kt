/*
 * Renders a family-members section from state held on CmkController: a member list or an
 * empty-state message, an optional detail block for the selected member, then guardianship and
 * authorization rows and, when a foundation failure is set, a retry banner. Every visible string
 * is resolved through i18n.t from a key, and policy objects map roles, statuses, capabilities and
 * failures to those keys. Each member's detail button calls controller.selectMember, and the
 * detail block reads controller.selectedMemberDetail(), so what it shows follows that selection.
 * The banner's action hands control back through controller::retryFoundation.
 */
package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.foundation.layout.Arrangement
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

import com.oblarex.kids.cmk.foundation.FamilyMemberDetailPolicy
import com.oblarex.kids.cmk.foundation.FamilyMemberRole
import com.oblarex.kids.cmk.foundation.FamilyMemberStatus
import com.oblarex.kids.cmk.foundation.FamilyPermissionPolicy
import com.oblarex.kids.cmk.foundation.FoundationFailure
import com.oblarex.kids.cmk.foundation.FoundationFailureMapper
import com.oblarex.kids.cmk.foundation.GuardianshipPolicy
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.components.CmkBadge
import com.oblarex.kids.cmk.foundation.ui.components.CmkDivider
import com.oblarex.kids.cmk.foundation.ui.components.CmkIconLabel
import com.oblarex.kids.cmk.foundation.ui.components.CmkIcons
import com.oblarex.kids.cmk.foundation.ui.components.CmkKeyValueRow
import com.oblarex.kids.cmk.foundation.ui.components.CmkSecondaryButton
import com.oblarex.kids.cmk.foundation.ui.components.CmkStatusBanner
import com.oblarex.kids.cmk.foundation.ui.components.CmkTone

/**
 * Emits its pieces as siblings with no container of its own, so how they stack depends on the
 * caller's layout.
 */
@Composable
internal fun FamilyMembersContent(controller: CmkController, i18n: KidsI18n) {
    // An empty list shows only the two empty-state lines and skips the detail block, even if a
    // member was selected earlier.
    if (controller.familyMembers.isEmpty()) {
        Text(
            text = i18n.t("cmk.family.status.empty"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = i18n.t("cmk.family.status.empty.body"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    } else {
        // Each member gets a header row, a role label, a detail button and an 8dp gap before the
        // next member.
        controller.familyMembers.forEach { member ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the icon and name all leftover width, so under SpaceBetween the
                // status badge stays at the right edge.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only the Guardian role gets the guardian icon; every other role falls back
                    // to the home icon.
                    CmkIconLabel(
                        icon = if (member.role == FamilyMemberRole.Guardian) CmkIcons.guardian else CmkIcons.home,
                        label = i18n.t(member.displayNameKey),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                // Only Active maps to Success tone; any other status is shown with Warning tone.
                CmkBadge(
                    label = i18n.t(GuardianshipPolicy.memberStatusKey(member.status)),
                    tone = if (member.status == FamilyMemberStatus.Active) CmkTone.Success else CmkTone.Warning
                )
            }
            Text(
                text = i18n.t(GuardianshipPolicy.roleKey(member.role)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            // The button only records the selection by memberId; the detail itself is drawn once,
            // after the whole list.
            CmkSecondaryButton(
                label = i18n.t("cmk.family.member.detail.action"),
                onClick = { controller.selectMember(member.memberId) },
                icon = CmkIcons.info
            )
            Spacer(modifier = Modifier.height(8.dp))
        }
        // The detail block appears only when selectedMemberDetail() returns non-null, and it sits
        // below all members rather than under the tapped one.
        controller.selectedMemberDetail()?.let { detail ->
            CmkDivider()
            Text(
                text = i18n.t("cmk.family.member.detail.title"),
                style = MaterialTheme.typography.titleSmall
            )
            // The name key comes from FamilyMemberDetailPolicy on the whole detail, unlike the
            // list row's member.displayNameKey, so the two can differ.
            CmkKeyValueRow(i18n.t("cmk.family.member.detail.name"), i18n.t(FamilyMemberDetailPolicy.displayNameKey(detail)))
            CmkKeyValueRow(i18n.t("cmk.family.member.detail.role"), i18n.t(GuardianshipPolicy.roleKey(detail.member.role)))
            CmkKeyValueRow(i18n.t("cmk.family.member.detail.status"), i18n.t(GuardianshipPolicy.memberStatusKey(detail.member.status)))
            // This is the selected member's own authorization, separate from
            // controller.authorization shown further down.
            CmkKeyValueRow(i18n.t("cmk.family.member.detail.authorization"), i18n.t(GuardianshipPolicy.statusKey(detail.authorization)))
            if (detail.minimized) {
                Text(
                    text = i18n.t("cmk.family.member.detail.minimized"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The count is shown as a raw number, not a key: three capabilities gives "3", and
            // zero gives "0" with no icon rows after it.
            CmkKeyValueRow(i18n.t("cmk.family.member.capability.title"), detail.capabilities.size.toString())
            detail.capabilities.forEach { capability ->
                CmkIconLabel(
                    icon = CmkIcons.check,
                    label = i18n.t(FamilyPermissionPolicy.capabilityKey(capability)),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
    // Shown whether or not the list is empty; a null guardianship falls back to the unknown text.
    CmkKeyValueRow(
        label = i18n.t("cmk.family.guardianship.relation"),
        value = controller.guardianship?.let { i18n.t(it.relationKey) } ?: i18n.t("cmk.family.unknown")
    )
    // Copied into a local val so the when below can smart-cast it to non-null after the null
    // branch.
    val authorization = controller.authorization
    CmkKeyValueRow(
        label = i18n.t("cmk.family.authorization.title"),
        value = when {
            authorization == null -> i18n.t("cmk.family.authorization.unknown")
            // Any non-null authorization without guardianAuthorized is shown as pending.
            authorization.guardianAuthorized -> i18n.t("cmk.family.authorization.authorized")
            else -> i18n.t("cmk.family.authorization.pending")
        }
    )
    // Hidden only for FoundationFailure.None; retryable failures use Warning tone, others Error,
    // yet every shown banner offers retry.
    if (controller.foundationFailure != FoundationFailure.None) {
        CmkStatusBanner(
            tone = if (FoundationFailureMapper.isRetryable(controller.foundationFailure)) CmkTone.Warning else CmkTone.Error,
            title = i18n.t(FoundationFailureMapper.key(controller.foundationFailure)),
            body = i18n.t("cmk.family.status.failure.body"),
            icon = CmkIcons.warning,
            actionLabel = i18n.t("common.action.retry"),
            onAction = controller::retryFoundation
        )
    }
}
