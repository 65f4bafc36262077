/*
 * Page building blocks: cards, headers, key-value rows, badges and status banners. toneColors maps
 * a CmkTone to container and content colours, and CmkBadge and CmkStatusBanner draw with that
 * pair. Colours come from MaterialTheme and from the LocalCmkDarkTheme and LocalCmkExtendedColors
 * composition locals, so they follow whatever theme the calling tree provides. Headings carry
 * heading semantics so accessibility services can jump between them.
 */
package com.oblarex.kids.cmk.foundation.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.oblarex.kids.cmk.foundation.ui.theme.CmkPalette
import com.oblarex.kids.cmk.foundation.ui.theme.CmkRadii
import com.oblarex.kids.cmk.foundation.ui.theme.CmkSpacing
import com.oblarex.kids.cmk.foundation.ui.theme.LocalCmkDarkTheme
import com.oblarex.kids.cmk.foundation.ui.theme.LocalCmkExtendedColors

/**
 * Container and content colours of a tone, from the CMK palette in the current light or dark
 * mode. Neutral follows the Material surface variant.
 */
@Composable
fun toneColors(tone: CmkTone): ToneColors {
    // The palette holds light and dark values side by side; this flag picks which pair is used.
    val dark = LocalCmkDarkTheme.current
    // Palette entries are Int colours, wrapped with Color(Int) as ARGB.
    fun pair(light: Int, onLight: Int, darkC: Int, onDark: Int) =
        if (dark) ToneColors(Color(darkC), Color(onDark)) else ToneColors(Color(light), Color(onLight))
    // A when used as a value must be exhaustive, so each new CmkTone needs its own branch here.
    return when (tone) {
        // Read from MaterialTheme rather than the palette, so it follows the Material scheme
        // instead of LocalCmkDarkTheme.
        CmkTone.Neutral -> ToneColors(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.onSurfaceVariant)
        CmkTone.Info -> pair(CmkPalette.InfoContainer, CmkPalette.OnInfoContainer, CmkPalette.DarkInfoContainer, CmkPalette.DarkOnInfoContainer)
        CmkTone.Success -> pair(CmkPalette.SuccessContainer, CmkPalette.OnSuccessContainer, CmkPalette.DarkSuccessContainer, CmkPalette.DarkOnSuccessContainer)
        CmkTone.Warning -> pair(CmkPalette.WarningContainer, CmkPalette.OnWarningContainer, CmkPalette.DarkWarningContainer, CmkPalette.DarkOnWarningContainer)
        CmkTone.Error -> pair(CmkPalette.ErrorContainer, CmkPalette.OnErrorContainer, CmkPalette.DarkErrorContainer, CmkPalette.DarkOnErrorContainer)
        CmkTone.Offline -> pair(CmkPalette.OfflineContainer, CmkPalette.OnOfflineContainer, CmkPalette.DarkOfflineContainer, CmkPalette.DarkOnOfflineContainer)
        CmkTone.Mock -> pair(CmkPalette.MockContainer, CmkPalette.OnMockContainer, CmkPalette.DarkMockContainer, CmkPalette.DarkOnMockContainer)
        CmkTone.Live -> pair(CmkPalette.LiveContainer, CmkPalette.OnLiveContainer, CmkPalette.DarkLiveContainer, CmkPalette.DarkOnLiveContainer)
        CmkTone.Consent -> pair(CmkPalette.ConsentContainer, CmkPalette.OnConsentContainer, CmkPalette.DarkConsentContainer, CmkPalette.DarkOnConsentContainer)
        CmkTone.Guardian -> pair(CmkPalette.GuardianContainer, CmkPalette.OnGuardianContainer, CmkPalette.DarkGuardianContainer, CmkPalette.DarkOnGuardianContainer)
    }
}

/** Full-width card; clickable as a whole when [onClick] is given. */
@Composable
fun CmkCard(
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padded column with sm spacing between children, passed as the content of either Card
    // overload.
    val body: @Composable ColumnScope.() -> Unit = {
        Column(
            Modifier.fillMaxWidth().padding(CmkSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(CmkSpacing.sm),
            content = content,
        )
    }
    // The clickable overload is used only when onClick is set, so a static card gets no ripple or
    // click semantics.
    if (onClick != null) {
        Card(onClick = onClick, modifier = modifier.fillMaxWidth(), shape = CmkRadii.lg, content = body)
    } else {
        Card(modifier = modifier.fillMaxWidth(), shape = CmkRadii.lg, content = body)
    }
}

@Composable
fun CmkSectionTitle(title: String) {
    // brandText comes from the extended colours; the heading semantics mark it for screen readers.
    Text(
        title,
        style = MaterialTheme.typography.titleMedium,
        color = LocalCmkExtendedColors.current.brandText,
        modifier = Modifier.padding(top = CmkSpacing.sm).semantics { heading() },
    )
}

/** Page icon, title and optional subtitle, shown on top of every [com.oblarex.kids.cmk.foundation.ui.CmkPage]. */
@Composable
fun CmkPageHeader(iconRes: Int, title: String, subtitle: String?) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CmkSpacing.md)) {
        // Unspecified tint keeps the drawable's own colours; decorative, so no content
        // description.
        Icon(painterResource(iconRes), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(40.dp))
        Column {
            // Only the title is a heading, not the subtitle.
            Text(title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.semantics { heading() })
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

/** Home greeting with the child's avatar, label and today's date. */
@Composable
fun CmkHeroHeader(greeting: String, childLabel: String, dateLabel: String, avatarContentDescription: String) {
    Surface(color = MaterialTheme.colorScheme.primaryContainer, shape = CmkRadii.lg, modifier = Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(CmkSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(CmkSpacing.lg),
        ) {
            // Unlike the decorative icons, the avatar carries a content description.
            Image(painterResource(CmkIcons.childAvatar), contentDescription = avatarContentDescription, modifier = Modifier.size(64.dp))
            Column {
                Text(greeting, style = MaterialTheme.typography.titleLarge)
                Text(childLabel, style = MaterialTheme.typography.bodyMedium)
                // An empty dateLabel leaves the line out.
                if (dateLabel.isNotEmpty()) Text(dateLabel, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
fun CmkKeyValueRow(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(CmkSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the spare width and pushes the value to the row's end.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun CmkDivider() {
    // xs padding above and below.
    HorizontalDivider(Modifier.padding(vertical = CmkSpacing.xs))
}

@Composable
fun CmkIconLabel(icon: Int, label: String, tint: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CmkSpacing.sm)) {
        // Tinted by the caller, unlike the other icons here, which keep their own colours.
        Icon(painterResource(icon), contentDescription = null, tint = tint, modifier = Modifier.size(24.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Small pill with a tone's colours. */
@Composable
fun CmkBadge(label: String, tone: CmkTone) {
    val colors = toneColors(tone)
    // The pill shape and tone colours are all that tell badges apart.
    Surface(color = colors.container, contentColor = colors.content, shape = CmkRadii.pill) {
        Text(label, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = CmkSpacing.md, vertical = CmkSpacing.xs))
    }
}

/**
 * Tinted status message: a title, an optional body and icon, and an action button shown only when
 * both [actionLabel] and [onAction] are given.
 */
@Composable
fun CmkStatusBanner(
    tone: CmkTone,
    title: String,
    body: String? = null,
    icon: Int? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val colors = toneColors(tone)
    // contentColor makes the title, body and text button take the tone's content colour.
    Surface(color = colors.container, contentColor = colors.content, shape = CmkRadii.md, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(CmkSpacing.md), horizontalArrangement = Arrangement.spacedBy(CmkSpacing.md)) {
            // An absent icon leaves the text flush with the padding.
            icon?.let { Icon(painterResource(it), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(24.dp)) }
            Column(verticalArrangement = Arrangement.spacedBy(CmkSpacing.xs)) {
                Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
                body?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                if (actionLabel != null && onAction != null) CmkTextButton(actionLabel, onAction)
            }
        }
    }
}
