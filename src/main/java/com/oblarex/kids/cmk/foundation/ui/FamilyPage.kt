/*
 * Builds the kids app home screen from a CmkController: a greeting header, the gateway connection
 * card, a setup checklist, module tiles, child and family settings, consent status, a guardian
 * entry and an SOS button. Every section reads controller state directly. Toggles and buttons call
 * back into the controller, so the screen only changes when the controller's state changes. Helper
 * functions turn that state into label and value pairs for SectionStatusList. SettingsToggleRow,
 * ConnectionCard and ConsentCard are internal so other pages in the package can reuse them.
 */
package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.oblarex.kids.cmk.foundation.AuthorizationStatus
import com.oblarex.kids.cmk.foundation.FamilySettingsPolicy
import com.oblarex.kids.cmk.foundation.FoundationFailure
import com.oblarex.kids.cmk.foundation.FoundationFailureMapper
import com.oblarex.kids.cmk.foundation.GrowGoalPolicy
import com.oblarex.kids.cmk.foundation.GuardianshipPolicy
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.components.CmkBadge
import com.oblarex.kids.cmk.foundation.ui.components.CmkCard
import com.oblarex.kids.cmk.foundation.ui.components.CmkHeroHeader
import com.oblarex.kids.cmk.foundation.ui.components.CmkIcons
import com.oblarex.kids.cmk.foundation.ui.components.CmkKeyValueRow
import com.oblarex.kids.cmk.foundation.ui.components.CmkModuleTile
import com.oblarex.kids.cmk.foundation.ui.components.CmkSecondaryButton
import com.oblarex.kids.cmk.foundation.ui.components.CmkSectionTitle
import com.oblarex.kids.cmk.foundation.ui.components.CmkStatusBanner
import com.oblarex.kids.cmk.foundation.ui.components.CmkTone
import com.oblarex.kids.cmk.foundation.ui.theme.CmkSpacing

import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Navigation is left to the caller: guardian, tab and SOS actions arrive as callbacks, while all
 * other actions go to the controller.
 */
@Composable
fun HomePage(
  i18n: KidsI18n,
  controller: CmkController,
  localeTag: String,
  modifier: Modifier = Modifier,
  onOpenGuardian: () -> Unit,
  onOpenTab: (CmkTab) -> Unit,
  onSos: () -> Unit,
) {
  CmkPage(iconRes = CmkIcons.home, title = i18n.t("cmk.home.title"), subtitle = i18n.t("cmk.home.subtitle"), modifier = modifier) {
    // controller.childLabel() returns a translation key rather than display text. The translated
    // result is reused for the greeting, the header and the identity row.
    val childLabel = i18n.t(controller.childLabel())
    // The name is put in by plain text replacement of {name}, so a translation without that
    // placeholder shows no name.
    CmkHeroHeader(
      greeting = i18n.t("cmk.home.hero.greeting").replace("{name}", childLabel),
      childLabel = childLabel,
      dateLabel = todayLabel(localeTag),
      avatarContentDescription = i18n.t("cmk.home.avatar.content_description"),
    )

    ConnectionCard(i18n, controller)

    CmkSectionTitle(i18n.t("cmk.home.todo.title"))
    CmkCard {
      SectionStatusList(items = todoItems(controller, i18n), padded = false)
    }

    CmkSectionTitle(i18n.t("cmk.home.modules.title"))
    // Any module id other than safe, companion or explore, including grow, gets the grow icon.
    // Only grow gets a badge. A module with no target tab passes a null onClick.
    CmkContent.modules.forEach { module ->
      val badgeKey = if (module.id == "grow") "cmk.home.module.grow.badge" else null
      val icon =
        when (module.id) {
          "safe" -> CmkIcons.shieldCheck
          "companion" -> CmkIcons.companion
          "explore" -> CmkIcons.explore
          else -> CmkIcons.grow
        }
      CmkModuleTile(
        icon = icon,
        title = i18n.t(module.titleKey),
        description = i18n.t(module.bodyKey),
        badgeLabel = badgeKey?.let { i18n.t(it) },
        badgeTone = CmkTone.Offline,
        onClick = module.target?.let { tab -> { onOpenTab(tab) } },
      )
    }

    GrowSection(i18n, controller)

    CmkSectionTitle(i18n.t("cmk.family.child.title"))
    CmkCard {
      CmkKeyValueRow(i18n.t("cmk.family.child.identity"), childLabel)
      // The switch shows controller.memory, so a flip appears only once setMemory has updated that
      // value.
      SettingsToggleRow(i18n.t("cmk.family.child.memory"), controller.memory) { controller.setMemory(it) }
      // The retention period is shown as a translated text picked by CmkContent from
      // retentionDays, not as a raw number.
      CmkKeyValueRow(i18n.t("cmk.family.child.retention"), i18n.t(CmkContent.retentionDaysKey(controller.retentionDays)))
      SettingsToggleRow(i18n.t("cmk.family.child.ask_first"), controller.askFirst) { controller.setAskFirst(it) }
      SettingsToggleRow(i18n.t("cmk.family.child.sensitive_confirm"), controller.sensitiveConfirm) { controller.setSensitiveConfirm(it) }
    }

    CmkSectionTitle(i18n.t("cmk.family.status.title"))
    CmkCard {
      SectionStatusList(items = familyStatusItems(controller, i18n), padded = false)
    }

    CmkSectionTitle(i18n.t("cmk.family.settings.title"))
    CmkCard {
      SettingsToggleRow(i18n.t("cmk.family.settings.reduce_motion"), controller.reduceMotion) { controller.setReduceMotion(it) }
      SettingsToggleRow(i18n.t("cmk.family.settings.zoom"), controller.zoomLayout) { controller.setZoomLayout(it) }
      // Reset is a two-step flow driven by controller.confirmReset. While it is false, the row
      // shows a hint and the button calls requestReset. While it is true, the row shows the
      // pending text and the button, styled as dangerous, calls resetDevice.
      CmkKeyValueRow(
        i18n.t("cmk.family.settings.reset.title"),
        if (controller.confirmReset) i18n.t("cmk.family.settings.reset.pending") else i18n.t("cmk.family.settings.reset.hint"),
      )
      CmkSecondaryButton(
        if (controller.confirmReset) i18n.t("cmk.family.settings.reset.confirm") else i18n.t("cmk.app.reset"),
        onClick = { if (controller.confirmReset) controller.resetDevice() else controller.requestReset() },
        danger = controller.confirmReset,
        icon = CmkIcons.refresh,
      )
      // Cancel also goes through requestReset, the same call that arms the confirmation.
      if (controller.confirmReset) {
        CmkSecondaryButton(i18n.t("cmk.parent.confirm_cancel"), onClick = { controller.requestReset() })
      }
    }

    CmkSectionTitle(i18n.t("cmk.family.consent.title"))
    ConsentCard(i18n, controller)

    CmkSectionTitle(i18n.t("cmk.family.guardian.title"))
    CmkCard {
      CmkStatusBanner(
        tone = CmkTone.Offline,
        title = i18n.t("cmk.family.guardian.hint"),
        icon = CmkIcons.family,
      )
      CmkSecondaryButton(
        i18n.t("cmk.family.guardian.open"),
        onClick = onOpenGuardian,
        icon = CmkIcons.family,
      )
    }

    CmkSecondaryButton(i18n.t("cmk.safe.sos.title"), icon = CmkIcons.sos, onClick = onSos)
  }
}

@Composable
internal fun SettingsToggleRow(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
  Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight(1f) gives the label all spare width, which keeps the switch at the right edge and
    // lets long labels wrap.
    Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
    Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
  }
}

/**
 * Formats today's date in the FULL style of the locale named by the tag. Any exception thrown
 * while formatting gives an empty label instead of failing the screen.
 */
private fun todayLabel(localeTag: String): String =
  runCatching { DateFormat.getDateInstance(DateFormat.FULL, Locale.forLanguageTag(localeTag)).format(Date()) }.getOrDefault("")

@Composable
internal fun ConnectionCard(i18n: KidsI18n, controller: CmkController) {
  val health = controller.health
  val mode = controller.connectionMode
  // Tone and label are both chosen from the connection mode. Unknown shows the shared loading text
  // with a neutral tone.
  val tone = when (mode) {
    CmkConnectionMode.Live -> CmkTone.Live
    CmkConnectionMode.Mock -> CmkTone.Mock
    CmkConnectionMode.Offline -> CmkTone.Offline
    CmkConnectionMode.Unknown -> CmkTone.Neutral
  }
  val labelKey = when (controller.connectionMode) {
    CmkConnectionMode.Live -> "cmk.gateway.live"
    CmkConnectionMode.Mock -> "cmk.gateway.mock"
    CmkConnectionMode.Offline -> "cmk.gateway.offline"
    CmkConnectionMode.Unknown -> "common.state.loading"
  }
  CmkCard {
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(i18n.t("cmk.gateway.connection"), style = MaterialTheme.typography.titleSmall)
      CmkBadge(i18n.t(labelKey), tone = tone)
    }
    // Provider and credential source fall back to "-" while no health result is present.
    CmkKeyValueRow(i18n.t("cmk.gateway.provider"), health?.provider ?: "-")
    CmkKeyValueRow(i18n.t("cmk.gateway.credential"), health?.credentialSource ?: "-")
    CmkSecondaryButton(
      i18n.t("cmk.gateway.refresh"),
      onClick = { controller.refreshHealth() },
      icon = CmkIcons.refresh,
    )
  }
}

@Composable
internal fun ConsentCard(i18n: KidsI18n, controller: CmkController) {
  val consent = controller.consent
  // The order of branches decides the state. Busy wins even over a known consent. Then come a
  // missing result, a failed result showing its error, and an active consent showing its expiry.
  // Because active is compared with true, null counts as not active. For example, ok = true,
  // active = null and revokedAt set gives the revoked text with the error tone.
  val (tone, titleKey, detail) =
    when {
      controller.consentBusy -> Triple(CmkTone.Info, "cmk.consent.loading", null)
      consent == null -> Triple(CmkTone.Neutral, "cmk.consent.unknown", null)
      !consent.ok -> Triple(CmkTone.Error, "cmk.consent.error", consent.error)
      consent.active == true -> Triple(CmkTone.Consent, "cmk.consent.active", consent.expiresAt)
      consent.revokedAt != null -> Triple(CmkTone.Error, "cmk.consent.revoked", consent.revokedAt)
      else -> Triple(CmkTone.Warning, "cmk.consent.inactive", null)
    }
  CmkCard {
    CmkStatusBanner(
      tone = tone,
      title = i18n.t(titleKey),
      body = detail?.let { "${i18n.t("cmk.consent.detail")} $it" },
      icon = if (tone == CmkTone.Consent) CmkIcons.check else CmkIcons.info,
    )
    Text(
      i18n.t("cmk.consent.fail_closed"),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    CmkSecondaryButton(
      i18n.t("cmk.consent.refresh"),
      onClick = { controller.refreshConsent() },
      icon = CmkIcons.refresh,
    )
  }
}

/** Label and value rows; [padded] adds room between rows that stand outside a card. */
@Composable
internal fun SectionStatusList(items: List<Pair<String, String>>, padded: Boolean) {
  items.forEach { (label, value) ->
    Row(if (padded) Modifier.padding(vertical = CmkSpacing.sm) else Modifier) { CmkKeyValueRow(label, value) }
  }
}

/** Open and done steps of the family setup, from the controller's current state. */
internal fun todoItems(controller: CmkController, i18n: KidsI18n): List<Pair<String, String>> {
  // Pairs a translated step title with the translated done or open marker.
  fun item(key: String, done: Boolean) = i18n.t(key) to i18n.t(if (done) "cmk.home.todo.done" else "cmk.home.todo.open")
  // A mock gateway counts as connected for the checklist; Offline and Unknown do not.
  val online = controller.connectionMode == CmkConnectionMode.Mock || controller.connectionMode == CmkConnectionMode.Live
  return listOf(
    item("cmk.home.todo.connection", online),
    item("cmk.home.todo.consent", controller.consentKnownActive()),
    item("cmk.home.todo.guardian", controller.guardianship != null),
    item("cmk.home.todo.goals", controller.growGoals().all { GrowGoalPolicy.isComplete(it) }),
  )
}

/** Family members, link, authorization, settings and device state as label and value. */
internal fun familyStatusItems(controller: CmkController, i18n: KidsI18n): List<Pair<String, String>> {
  val link = controller.guardianship
  val failure = controller.foundationFailure
  // listOfNotNull drops the sync row while failure is FoundationFailure.None. The else branch
  // takes the whole label-to-value pair, so that row appears only when there is a failure.
  return listOfNotNull(
    i18n.t("cmk.family.status.members") to controller.familyMembers.size.toString(),
    i18n.t("cmk.family.guardianship.relation") to i18n.t(link?.relationKey ?: "cmk.family.unknown"),
    i18n.t("cmk.family.authorization.title") to i18n.t(GuardianshipPolicy.statusKey(link?.authorizationStatus ?: AuthorizationStatus.Unknown)),
    i18n.t("cmk.family.status.notifications") to onOff(i18n, controller.familySettings.notificationsEnabled),
    i18n.t("cmk.family.status.reminders") to i18n.t(FamilySettingsPolicy.cadenceKey(controller.familySettings.reminderCadence)),
    i18n.t("cmk.family.status.device") to i18n.t(if (controller.deviceIntegrity.isCompromised) "cmk.family.status.device.warning" else "cmk.family.status.device.clean"),
    if (failure == FoundationFailure.None) null else i18n.t("cmk.family.status.sync") to i18n.t(FoundationFailureMapper.key(failure)),
  )
}
