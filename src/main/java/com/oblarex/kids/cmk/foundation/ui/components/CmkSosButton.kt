/*
 * Draws a hold-to-fire SOS button and a two-button confirmation dialog. In the button, the pointer
 * handler only sets a shared `engaged` flag to true on press and false on release or cancel. A
 * LaunchedEffect keyed on that flag runs the ring-fill animation into `progress`, and the Canvas
 * reads `progress` to draw the arc. If the fill completes while the press is still held, the
 * effect plays haptic feedback, calls onTriggered and clears `engaged`, which relaunches the
 * effect and resets the ring. The dialog is independent, and any dismissal of it goes through
 * onCancel.
 */
package com.oblarex.kids.cmk.foundation.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.oblarex.kids.cmk.foundation.ui.theme.CmkSpacing
import com.oblarex.kids.cmk.foundation.ui.theme.LocalCmkReducedMotion

/**
 * 長押し中に周囲のリングが 1.5s かけて満ち、満ちた時点で LongPress 触覚とともに
 * [onTriggered] を呼ぶ SOS ボタン。途中で指を離すとリングは 0 に戻る。
 * Reduced Motion 時はアニメなしで押した時点で即発火する。
 */
@Composable
fun CmkSosHoldButton(
    label: String,
    hint: String,
    contentDescriptionText: String,
    onTriggered: () -> Unit,
    modifier: Modifier = Modifier,
    diameter: Int = 112,
) {
    val haptic = LocalHapticFeedback.current
    val reducedMotion = LocalCmkReducedMotion.current
    var engaged by remember { mutableStateOf(false) }
    // Kept as a float state object read inside the Canvas draw block, so each animation frame only
    // redraws the arc.
    val progress = remember { mutableFloatStateOf(0f) }
    val ring: Color = MaterialTheme.colorScheme.error
    // Changing the key cancels the running effect, including a suspended animate call, and
    // relaunches it, so releasing early stops the fill and the false branch empties the ring.
    LaunchedEffect(engaged) {
        if (!engaged) {
            progress.floatValue = 0f
            return@LaunchedEffect
        }
        // Every new press starts filling from an empty ring, whatever was left from the previous
        // press.
        progress.floatValue = 0f
        if (reducedMotion) {
            // Reduced Motion: fill ring アニメなし → 長押し提示即発火＋LongPress触覚（1回）
            progress.floatValue = 1f
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onTriggered()
            // Clearing the flag relaunches the effect through its reset branch, and the still-held
            // finger cannot fire again because only a new down sets the flag back to true.
            engaged = false
            return@LaunchedEffect
        }
        // Linear easing makes progress proportional to elapsed time: if HOLD_MS is 1500, then
        // after 750 ms progress is 0.5 and the arc sweeps 180°.
        animate(0f, 1f, animationSpec = tween(SosPolicy.HOLD_MS.toInt(), easing = LinearEasing)) { value, _ ->
            progress.floatValue = value
        }
        // Fires only if the press is still held when the animation finishes.
        if (engaged) {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onTriggered()
            engaged = false
        }
    }
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(diameter.dp)
                .semantics { contentDescription = contentDescriptionText }
                .pointerInput(Unit) {
                    // Each loop iteration handles one full gesture, so every new press sets the
                    // flag true once and ends by setting it false once.
                    awaitEachGesture {
                        // Passing false counts the press even if another handler has already
                        // consumed the down event.
                        awaitFirstDown(requireUnconsumed = false)
                        engaged = true
                        // Returns on a normal lift and also when the gesture is cancelled, so both
                        // paths clear the flag and reset the ring.
                        waitForUpOrCancellation()
                        engaged = false
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The fill is 8dp narrower than the box, leaving a 4dp gap on each side for the ring:
            // with the default 112, the fill is 104dp and the icon is about 47dp.
            Surface(
                modifier = Modifier
                    .size((diameter - 8).dp)
                    .clip(CircleShape),
                shape = CircleShape,
                color = ring,
            ) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(
                        painter = painterResource(CmkIcons.sos),
                        contentDescription = null,
                        modifier = Modifier.size((diameter * 0.42f).dp),
                        tint = MaterialTheme.colorScheme.onError,
                    )
                }
            }
            Canvas(Modifier.size(diameter.dp)) {
                val stroke = 6.dp.toPx()
                // A start angle of -90° puts the arc at the top, and it sweeps clockwise; at
                // progress 0.25 it covers a quarter circle.
                drawArc(
                    color = ring,
                    startAngle = -90f,
                    sweepAngle = progress.floatValue * 360f,
                    useCenter = false,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        Spacer(Modifier.size(8.dp))
        Text(
            text = label,
            color = ring,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = hint,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** SOS 発信前の確認ダイアログ（M3）。ダイアログを閉じる操作は onCancel を呼ぶ。 */
@Composable
fun SosConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    cancelLabel: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Back presses and taps outside the dialog count as cancel, and both buttons are padded to at
    // least the minimum touch target.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier.defaultMinSize(minWidth = CmkSpacing.MinTouchTarget, minHeight = CmkSpacing.MinTouchTarget),
            ) { Text(confirmLabel) }
        },
        dismissButton = {
            TextButton(
                onClick = onCancel,
                modifier = Modifier.defaultMinSize(minWidth = CmkSpacing.MinTouchTarget, minHeight = CmkSpacing.MinTouchTarget),
            ) { Text(cancelLabel) }
        },
        title = { Text(title) },
        text = { Text(body) },
    )
}
