/*
 * Renders the companion chat screen from the state of a CmkController. CompanionPage reads
 * consent, chat state, messages and the busy flag from the controller. It shows banners, starter
 * cards for an empty chat, one ChatBubble per message and an input card. The typed text lives in
 * CompanionPage and reaches ChatInputContent as a value plus a change callback, which the send
 * button also uses to clear the field. Every send, retry and reset passes the same "companion"
 * channel string to the controller.
 */
package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.components.CmkCard
import com.oblarex.kids.cmk.foundation.ui.components.CmkIcons
import com.oblarex.kids.cmk.foundation.ui.components.CmkPrimaryButton
import com.oblarex.kids.cmk.foundation.ui.components.CmkSectionTitle
import com.oblarex.kids.cmk.foundation.ui.components.CmkSpeakButton
import com.oblarex.kids.cmk.foundation.ui.components.CmkStatusBanner
import com.oblarex.kids.cmk.foundation.ui.components.CmkTextButton
import com.oblarex.kids.cmk.foundation.ui.components.CmkTextField
import com.oblarex.kids.cmk.foundation.ui.components.CmkTone

@Composable
fun CompanionPage(
  i18n: KidsI18n,
  controller: CmkController,
  modifier: Modifier = Modifier,
  localeTag: String,
  onOpenGuardian: () -> Unit,
) {
  // Held locally and remembered across recompositions rather than kept in the controller; only
  // this page and its input callback change it.
  var input by remember { mutableStateOf("") }
  // Read once per composition and reused by the warning banner, the starter cards and the input
  // card, so all three agree within a frame.
  val consentActive = controller.consentKnownActive()

  // Move a queued prompt into the input field, then clear it from the controller.
  LaunchedEffect(controller.pendingCompanionPrompt) {
    // Read again inside the effect; a null value does nothing. A non-null prompt replaces whatever
    // the child had typed and is consumed so it is applied only once.
    val prompt = controller.pendingCompanionPrompt
    if (prompt != null) {
      input = prompt
      controller.consumeCompanionPrompt()
    }
  }

  CmkPage(
    iconRes = CmkIcons.companion,
    title = i18n.t("cmk.companion.title"),
    subtitle = i18n.t("cmk.companion.subtitle"),
    modifier = modifier,
  ) {
    CmkStatusBanner(
      tone = CmkTone.Info,
      title = i18n.t("learn.tutor.notice.guardian_can_read"),
      icon = CmkIcons.info,
    )
    // The warning and its refresh action appear only while consent is not known to be active.
    if (!consentActive) {
      CmkStatusBanner(
        tone = CmkTone.Warning,
        title = i18n.t("error.consent_required.title"),
        body = i18n.t("error.consent_required.body"),
        icon = CmkIcons.lock,
        actionLabel = i18n.t("cmk.consent.refresh"),
        onAction = { controller.refreshConsent() },
      )
    }
    // Retry and session reset use the same "companion" channel string as send.
    CmkStatePanel(
      i18n = i18n,
      state = controller.chatState,
      onRetry = { controller.retryLast("companion") },
      onResetSession = { controller.resetSessionAndRetry("companion") },
    )

    // Starters appear only for an empty conversation with consent active. A tap sends the
    // translated prompt directly and skips the input field.
    if (controller.messages.isEmpty() && consentActive) {
      CmkSectionTitle(title = i18n.t("cmk.companion.starters.title"))
      CmkContent.starterPrompts.forEach { starter ->
        CmkCard(onClick = { controller.send(i18n.t(starter.promptKey), "companion") }) {
          StarterPromptContent(i18n, starter)
        }
      }
    }

    // Messages render in list order, one bubble each.
    for (msg in controller.messages) {
      ChatBubble(i18n = i18n, message = msg, localeTag = localeTag)
    }

    // This banner is tied to the same busy flag that disables the send button.
    if (controller.chatBusy) {
      CmkStatusBanner(
        tone = CmkTone.Info,
        title = i18n.t("common.state.loading"),
        body = i18n.t("common.state.loading_slow"),
      )
    }

    CmkCard {
      ChatInputContent(
        consentActive = consentActive,
        controller = controller,
        i18n = i18n,
        input = input,
        onInputChange = { input = it },
      )
    }

    // Shown whatever the consent or chat state is.
    CmkTextButton(
      label = i18n.t("cmk.guardian.unlock"),
      onClick = onOpenGuardian,
    )
  }
}

@Composable
fun ChatBubble(
  i18n: KidsI18n,
  message: CmkChatMessage,
  localeTag: String,
) {
  // isChild moves the bubble to the right edge, and isSystem hides the read-aloud button.
  val isChild = message.author == ChatAuthor.Child
  val isSystem = message.author == ChatAuthor.System
  // Each of the three authors gets its own container colour. System messages use the error
  // container.
  val container = when (message.author) {
    ChatAuthor.Child -> MaterialTheme.colorScheme.primaryContainer
    ChatAuthor.Companion -> MaterialTheme.colorScheme.surfaceVariant
    ChatAuthor.System -> MaterialTheme.colorScheme.errorContainer
  }
  val content = when (message.author) {
    // System messages prefer translating their key. When key is null, the raw text is shown
    // instead.
    ChatAuthor.System -> message.key?.let(i18n::t) ?: message.text
    else -> message.text
  }
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = if (isChild) Arrangement.End else Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // At 85% width the End or Start arrangement leaves a visible gap, so child bubbles sit apart
    // from the others.
    Surface(
      modifier = Modifier.fillMaxWidth(0.85f),
      shape = MaterialTheme.shapes.large,
      color = container,
    ) {
      Column(modifier = Modifier.padding(12.dp)) {
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The role label is translated from a fixed key per author.
          Text(
            text = i18n.t(
              when (message.author) {
                ChatAuthor.Child -> "cmk.companion.role.child"
                ChatAuthor.Companion -> "cmk.companion.role.companion"
                ChatAuthor.System -> "cmk.companion.role.system"
              },
            ),
            style = MaterialTheme.typography.labelSmall,
          )
          // The speak button reads exactly the displayed content in localeTag. System messages get
          // no button.
          if (!isSystem) {
            CmkSpeakButton(
              text = content,
              contentDescriptionText = i18n.t("cmk.shell.read_aloud"),
              localeTag = localeTag,
            )
          }
        }
        Text(text = content, style = MaterialTheme.typography.bodyMedium)
      }
    }
  }
}

/** A starter card's text: the label and the prompt it sends. */
@Composable
internal fun StarterPromptContent(i18n: KidsI18n, starter: StarterPrompt) {
  Text(i18n.t(starter.labelKey), style = MaterialTheme.typography.titleSmall)
  Text(i18n.t(starter.promptKey), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The message field and its send button, both disabled while consent is not active. A send goes
 * through the controller and clears the field.
 */
@Composable
internal fun ChatInputContent(
  consentActive: Boolean,
  controller: CmkController,
  i18n: KidsI18n,
  input: String,
  onInputChange: (String) -> Unit,
) {
  CmkTextField(value = input, onValueChange = onInputChange, label = i18n.t("cmk.companion.input.label"), enabled = consentActive)
  // The button needs consent, non-blank text and no reply in progress. Whitespace such as "   "
  // keeps it disabled. The text field depends only on consent, so typing still works while busy.
  CmkPrimaryButton(
    text = i18n.t("cmk.companion.send"),
    onClick = {
      controller.send(input, "companion")
      onInputChange("")
    },
    enabled = consentActive && input.isNotBlank() && !controller.chatBusy,
    icon = CmkIcons.companion,
  )
}
