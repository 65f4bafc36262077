/*
 * Shows a dialog that either creates a parent PIN in two steps (enter, then re-enter) or checks an
 * entered PIN against the store, using an on-screen digit keypad. All typing goes through one
 * active buffer: `confirm` during the confirmation step and `pin` otherwise. `tryUnlock` decides
 * each step's outcome. Failed checks are counted by ParentGatePolicy, written to the store and
 * reloaded when the dialog opens. While locked, a coroutine ticks the clock each second, and this
 * refreshes both the lock check and the countdown text.
 */
package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.oblarex.kids.cmk.foundation.ParentGateStore
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.theme.CmkRadii
import com.oblarex.kids.cmk.foundation.ui.theme.CmkSpacing
import com.oblarex.kids.cmk.foundation.ui.theme.CmkTokens
import kotlinx.coroutines.delay

/**
 * Parent gate: custom PIN keypad (no system keyboard).
 *
 * - First use: create PIN (4–6 digits) + confirm.
 * - Later: enter PIN; lockout after 5 failures (persisted).
 */
@Composable
fun ParentGateDialog(
    i18n: KidsI18n,
    store: ParentGateStore,
    onUnlocked: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This is read once, when the dialog enters composition. It stays fixed while the dialog is
    // open, even after `setPin` stores a PIN.
    val setupMode = remember { !store.hasPin() }
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var setupStep by remember { mutableStateOf(0) } // 0 create, 1 confirm
    var errorKey by remember { mutableStateOf<String?>(null) }
    // Starts from the stored state, so a lock or a failure count from an earlier opening of the
    // dialog still applies.
    var gateState by remember { mutableStateOf(store.loadGateState()) }
    // Lock status and the remaining seconds are computed from this snapshot, which changes when
    // tryUnlock runs and, while locked, every second.
    var nowMs by remember { mutableStateOf(System.currentTimeMillis()) }

    // This is recomputed on every recomposition from `gateState` and the `nowMs` snapshot.
    // Changing either one can end or start the lock.
    val locked = ParentGatePolicy.isLocked(gateState, nowMs)
    // Restarts when the lock starts or ends, so the countdown runs and the gate opens again once
    // the lock is over, with the dialog left open.
    LaunchedEffect(locked) {
        // `locked` is the captured effect key, so the loop never exits by itself. It stops when a
        // recomposition with `locked` false cancels this effect.
        while (locked) { delay(1_000); nowMs = System.currentTimeMillis() }
    }
    // The dots and the keypad callbacks all read this buffer, so they follow whichever field the
    // current step shows.
    val activeText = when {
        setupMode && setupStep == 1 -> confirm
        else -> pin
    }

    // Writes to the same buffer that `activeText` reads. Without this, keys pressed during
    // confirmation would change the first PIN.
    fun setActive(value: String) {
        if (setupMode && setupStep == 1) confirm = value else pin = value
    }

    // The clock is refreshed first, so a lock that ran out since the last tick does not block the
    // attempt. The lock check comes before any PIN handling.
    fun tryUnlock() {
        nowMs = System.currentTimeMillis()
        if (ParentGatePolicy.isLocked(gateState, nowMs)) {
            errorKey = "cmk.gate.locked"
            return
        }
        if (setupMode) {
            // Also runs in the confirm step. The keypad edits only `confirm` there, so `pin` still
            // holds the value validated in step 0.
            if (!ParentGatePolicy.isValidPin(pin)) {
                errorKey = "cmk.gate.pin_rule"
                return
            }
            if (setupStep == 0) {
                setupStep = 1
                errorKey = null
                return
            }
            // A mismatch clears only the confirmation and stays on step 1, so the first PIN is
            // kept and only the retype is lost.
            if (pin != confirm) {
                errorKey = "cmk.gate.pin_mismatch"
                confirm = ""
                return
            }
            // Storing the new PIN counts as an unlock. The gate state is not reset on this path.
            store.setPin(pin)
            onUnlocked()
            return
        }
        // On success, both the in-memory state and the stored state are cleared, so the next
        // opening starts with no recorded failures.
        if (store.verify(pin)) {
            gateState = ParentGatePolicy.reset()
            store.clearGateState()
            onUnlocked()
        } else {
            // The failure is saved before the lock check, so the stored count includes this
            // attempt even if the dialog is closed right away. The entered PIN is cleared for the
            // next try.
            gateState = ParentGatePolicy.registerFailure(gateState, nowMs)
            store.saveGateState(gateState)
            val nowLocked = ParentGatePolicy.isLocked(gateState, nowMs)
            errorKey = if (nowLocked) "cmk.gate.locked" else "cmk.gate.wrong_pin"
            pin = ""
        }
    }

    // Step 0 needs a fully valid PIN. The confirm step and verify mode only need the minimum
    // length, which leaves mismatches and wrong PINs to `tryUnlock`. A wrong PIN of the minimum
    // length still counts as a failure.
    val confirmEnabled = !locked && when {
        setupMode && setupStep == 0 -> ParentGatePolicy.isValidPin(pin)
        setupMode -> confirm.length >= ParentGatePolicy.MIN_PIN_LENGTH
        else -> pin.length >= ParentGatePolicy.MIN_PIN_LENGTH
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                i18n.t(
                    if (setupMode) {
                        "cmk.gate.setup.title"
                    } else {
                        "cmk.gate.verify.title"
                    },
                ),
            )
        },
        text = {
            // Scrolls, so every key stays reachable on a small or landscape screen.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    i18n.t(
                        if (setupMode) "cmk.gate.setup.body" else "cmk.gate.verify.body",
                    ),
                )
                Text(
                    i18n.t(if (setupMode && setupStep == 1) "cmk.gate.confirm_label" else "cmk.gate.pin_label"),
                    style = MaterialTheme.typography.labelLarge,
                )
                // Only the number of digits is shown, never the digits themselves.
                // `MAX_PIN_LENGTH` dots are always drawn.
                PinDots(length = activeText.length, maxLength = ParentGatePolicy.MAX_PIN_LENGTH)
                // An error stays shown while the user types. It changes only when `tryUnlock` sets
                // or clears it.
                errorKey?.let {
                    Text(
                        i18n.t(it),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (locked) {
                    // Seconds are derived from the nowMs snapshot, which ticks each second while
                    // locked.
                    val sec = ParentGatePolicy.remainingLockSeconds(gateState, nowMs)
                    Text(
                        i18n.t("cmk.gate.locked_seconds").replace("{s}", sec.toString()),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (!setupMode) {
                    // This comes straight from the stored count. For example, three recorded
                    // failures show `MAX_ATTEMPTS` minus three.
                    val left = ParentGatePolicy.MAX_ATTEMPTS - gateState.failedAttempts
                    Text(
                        i18n.t("cmk.gate.attempts_left").replace("{n}", left.toString()),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The keypad is disabled while locked. Once the buffer reaches `MAX_PIN_LENGTH`,
                // further digit taps are dropped.
                PinKeypad(
                    enabled = !locked,
                    onDigit = { d ->
                        if (activeText.length < ParentGatePolicy.MAX_PIN_LENGTH) {
                            setActive(activeText + d)
                        }
                    },
                    onBackspace = {
                        if (activeText.isNotEmpty()) {
                            // Removes the last digit only. A backspace on an empty buffer does
                            // nothing.
                            setActive(activeText.dropLast(1))
                        }
                    },
                    onClear = { setActive("") },
                    clearLabel = "C",
                    clearA11y = i18n.t("cmk.gate.clear"),
                    backspaceLabel = "⌫",
                    backspaceA11y = i18n.t("cmk.gate.backspace"),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { tryUnlock() },
                modifier = Modifier.defaultMinSize(minWidth = CmkSpacing.MinTouchTarget, minHeight = CmkSpacing.MinTouchTarget),
                enabled = confirmEnabled,
            ) {
                // The button reads "next" in setup step 0. After that it shows the setup or the
                // verify confirm text.
                Text(
                    i18n.t(
                        if (setupMode && setupStep == 0) {
                            "cmk.gate.next"
                        } else if (setupMode) {
                            "cmk.gate.setup.confirm"
                        } else {
                            "cmk.gate.verify.confirm"
                        },
                    ),
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.defaultMinSize(minWidth = CmkSpacing.MinTouchTarget, minHeight = CmkSpacing.MinTouchTarget),
            ) {
                // Dismissing only calls `onDismiss`. Any failures were already saved by
                // `tryUnlock`, so closing and reopening does not reset the lock.
                Text(i18n.t("cmk.gate.dismiss_hint"))
            }
        },
    )
}

/**
 * Draws `maxLength` circles in a centred row, and the first `length` of them are filled. A filled
 * dot's radius is half the smaller side, so on the 18 dp canvas it is 9 dp. An empty dot uses 18 /
 * 2.8, about 6.4 dp, so filled dots look larger as well as differently coloured.
 */
@Composable
private fun PinDots(length: Int, maxLength: Int) {
    val active = MaterialTheme.colorScheme.primary
    val inactive = MaterialTheme.colorScheme.outlineVariant
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
    ) {
        repeat(maxLength) { idx ->
            val filled = idx < length
            Canvas(
                modifier = Modifier
                    .size(18.dp)
                    .semantics { contentDescription = if (filled) "filled" else "empty" },
            ) {
                drawCircle(
                    color = if (filled) active else inactive,
                    radius = size.minDimension / if (filled) 2f else 2.8f,
                )
            }
            Spacer(Modifier.width(8.dp))
        }
    }
}

/**
 * Lays out a phone-style grid: rows 1–3, 4–6 and 7–9, then a bottom row of clear, 0 and backspace.
 * Every key has weight 1f, so each row splits its width into equal thirds. The digit keys send
 * their own label string to `onDigit`, and `enabled` applies to all twelve keys at once.
 */
@Composable
private fun PinKeypad(
    enabled: Boolean,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    clearLabel: String,
    clearA11y: String,
    backspaceLabel: String,
    backspaceA11y: String,
) {
    val rows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                row.forEach { d ->
                    PinKey(
                        label = d,
                        a11y = d,
                        enabled = enabled,
                        onClick = { onDigit(d) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PinKey(
                label = clearLabel,
                a11y = clearA11y,
                enabled = enabled,
                onClick = onClear,
                modifier = Modifier.weight(1f),
            )
            PinKey(
                label = "0",
                a11y = "0",
                enabled = enabled,
                onClick = { onDigit("0") },
                modifier = Modifier.weight(1f),
            )
            PinKey(
                label = backspaceLabel,
                a11y = backspaceA11y,
                enabled = enabled,
                onClick = onBackspace,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * A single keypad button with a fixed height from the theme token. Its content description
 * replaces the visible label for accessibility, so symbols like "⌫" are read out as the localized
 * `a11y` text.
 */
@Composable
private fun PinKey(
    label: String,
    a11y: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .height(CmkTokens.PIN_KEY_DP.dp)
            .semantics { contentDescription = a11y },
        shape = CmkRadii.lg,
    ) {
        Text(label, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
    }
}
