/*
 * Compose wrappers over Material 3 buttons, a filter chip and a text field that apply the CMK
 * sizes and colours. Every button and the chip get CmkSpacing.MinTouchTarget as minimum height,
 * and the buttons share ButtonLabel for their content. Icons are drawable resource ids given as
 * Int?, where null means text only. Callers own all state: selection, text value and enabled flags
 * are passed in and changes come back through the callbacks.
 */
package com.oblarex.kids.cmk.foundation.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.oblarex.kids.cmk.foundation.ui.theme.CmkSpacing

/** Icon (if any) then the label, as the content of every CMK button. */
@Composable
private fun ButtonLabel(label: String, icon: Int?) {
    // 20dp icon with an sm gap; no content description, since the label text names the action.
    icon?.let {
        Icon(painterResource(it), contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(CmkSpacing.sm))
    }
    Text(label)
}

/**
 * No modifier parameter, so the primary button always fills the width.
 */
@Composable
fun CmkPrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, icon: Int? = null) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = CmkSpacing.MinTouchTarget),
    ) { ButtonLabel(text, icon) }
}

/** Filled in the error colours, for actions that remove or revoke. */
@Composable
fun CmkDangerButton(text: String, onClick: () -> Unit, enabled: Boolean = true, icon: Int? = null) {
    // Only the enabled colours are overridden; disabled colours stay Material's defaults.
    Button(
        onClick = onClick,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
            contentColor = MaterialTheme.colorScheme.onError,
        ),
        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = CmkSpacing.MinTouchTarget),
    ) { ButtonLabel(text, icon) }
}

/** Outlined button; [danger] switches its outline and text to the error colour. */
@Composable
fun CmkSecondaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: Int? = null,
    danger: Boolean = false,
) {
    // One colour for both border and content so the outline matches the label; this button has no
    // enabled parameter.
    val color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    OutlinedButton(
        onClick = onClick,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
        border = BorderStroke(1.dp, color),
        modifier = modifier.defaultMinSize(minHeight = CmkSpacing.MinTouchTarget),
    ) { ButtonLabel(label, icon) }
}

@Composable
fun CmkTextButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Plain label without an icon; also the action inside CmkStatusBanner.
    TextButton(onClick = onClick, modifier = modifier.defaultMinSize(minHeight = CmkSpacing.MinTouchTarget)) { Text(label) }
}

/**
 * selected is owned by the caller; onClick must flip it for the chip to change.
 */
@Composable
fun CmkFilterChip(label: String, selected: Boolean, onClick: () -> Unit, enabled: Boolean = true) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        enabled = enabled,
        label = { Text(label) },
        modifier = Modifier.defaultMinSize(minHeight = CmkSpacing.MinTouchTarget),
    )
}

@Composable
fun CmkTextField(value: String, onValueChange: (String) -> Unit, label: String, enabled: Boolean = true) {
    // The caller holds value and must feed onValueChange back into it, or typing has no effect.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
    )
}
