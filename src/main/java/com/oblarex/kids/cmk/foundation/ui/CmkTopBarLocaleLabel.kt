/*
 * Shows the result of localeShort for the locale tag as one unwrapped line in a top bar row.
 * Screen readers instead hear the translated locale-switch action followed by the full tag.
 */
package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n

private class CmkTopBarLocaleLabel(
    private val localeTag: String,
    private val i18n: KidsI18n,
) {
    @Composable
    fun RowScope.content() {
        Text(
            text = localeShort(localeTag),
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.semantics {
                // If the message key has no entry, t returns the key, so the key name itself is
                // read aloud before the tag.
                contentDescription = "${i18n.t("cmk.action.locale_switch")} $localeTag"
            },
            maxLines = 1,
            softWrap = false,
        )
    }
}
