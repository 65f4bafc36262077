/*
 * Tiles and small widgets built from CmkCard, CmkBadge, CmkSecondaryButton and CmkIcons drawables.
 * The numbers and flags they show, such as progress, saved and days, are owned by the caller and
 * passed in as plain values; taps come back only through the callbacks. Icons keep their own
 * colours through an unspecified tint and carry no content description, except the empty
 * illustration.
 */
package com.oblarex.kids.cmk.foundation.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.oblarex.kids.cmk.foundation.ui.theme.CmkRadii
import com.oblarex.kids.cmk.foundation.ui.theme.CmkSpacing

/** A number with its label and icon on a tonal surface. */
@Composable
fun CmkStatTile(label: String, value: String, icon: Int, modifier: Modifier = Modifier) {
    // Size is left to the caller's modifier, e.g. a weight in a row of tiles.
    Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = CmkRadii.md, modifier = modifier) {
        Column(Modifier.padding(CmkSpacing.md), verticalArrangement = Arrangement.spacedBy(CmkSpacing.xs)) {
            Icon(painterResource(icon), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(24.dp))
            Text(value, style = MaterialTheme.typography.titleLarge)
            Text(label, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** Ring filled to [progress] (0..1) with [value] in its centre and [label] below. */
@Composable
fun CmkProgressRing(progress: Float, label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(CmkSpacing.sm)) {
        Box(contentAlignment = Alignment.Center) {
            // The determinate overload takes progress as a lambda; 112dp leaves room for the value
            // text in the centre.
            CircularProgressIndicator(progress = { progress }, strokeWidth = 10.dp, modifier = Modifier.size(112.dp))
            Text(value, style = MaterialTheme.typography.titleLarge)
        }
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}

/** Session streak: a star, the label and the number of days. */
@Composable
fun CmkStreak(days: Int, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CmkSpacing.sm)) {
        // Always the star from CmkIcons, whatever the streak.
        Icon(painterResource(CmkIcons.star), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(24.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium)
        // Shown as a bare number; the label carries the wording.
        Text(days.toString(), style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun CmkEmptyIllustration(icon: Int, contentDescription: String) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // 120dp and centred in the full width; the description is given because the picture stands
        // for the empty state.
        Image(painterResource(icon), contentDescription = contentDescription, modifier = Modifier.size(120.dp))
    }
}

/** A place with its save toggle; the button reads [savedLabel] once saved, else [toggleLabel]. */
@Composable
fun CmkPlaceTile(
    icon: Int,
    title: String,
    subtitle: String,
    saved: Boolean,
    onToggleSaved: () -> Unit,
    toggleLabel: String,
    savedLabel: String,
) {
    // No onClick here, so only the button reacts to taps, not the card.
    CmkCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CmkSpacing.md)) {
            Icon(painterResource(icon), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(32.dp))
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // Both label and icon follow saved: saved=true shows savedLabel with the star, false shows
        // toggleLabel with the heart.
        CmkSecondaryButton(if (saved) savedLabel else toggleLabel, onToggleSaved, icon = if (saved) CmkIcons.star else CmkIcons.heart)
    }
}

/** Home module entry; opens its target when [onClick] is given. */
@Composable
fun CmkModuleTile(
    icon: Int,
    title: String,
    description: String,
    badgeLabel: String?,
    badgeTone: CmkTone,
    onClick: (() -> Unit)?,
) {
    // A null onClick gives a static card.
    CmkCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CmkSpacing.md)) {
            Icon(painterResource(icon), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(32.dp))
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Text(description, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Drawn only when badgeLabel is non-null; badgeTone is ignored otherwise.
            badgeLabel?.let { CmkBadge(it, badgeTone) }
        }
    }
}
