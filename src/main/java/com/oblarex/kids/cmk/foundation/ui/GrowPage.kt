/*
 * Renders the grow section of the home screen as one titled card: it reads counters and goals from
 * the CmkController and shows them as a progress ring, two stat tiles, a streak and one row per
 * goal. Every visible string comes from KidsI18n keys. Goal completion and sync wording are
 * decided by GrowGoalPolicy and ServerSyncPolicy rather than here. The only write back to the
 * controller is the reset button's call to resetProgress.
 */
package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

import com.oblarex.kids.cmk.foundation.GrowGoalPolicy
import com.oblarex.kids.cmk.foundation.ServerSyncPolicy
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.components.CmkCard
import com.oblarex.kids.cmk.foundation.ui.components.CmkIcons
import com.oblarex.kids.cmk.foundation.ui.components.CmkKeyValueRow
import com.oblarex.kids.cmk.foundation.ui.components.CmkProgressRing
import com.oblarex.kids.cmk.foundation.ui.components.CmkSectionTitle
import com.oblarex.kids.cmk.foundation.ui.components.CmkStatTile
import com.oblarex.kids.cmk.foundation.ui.components.CmkStatusBanner
import com.oblarex.kids.cmk.foundation.ui.components.CmkStreak
import com.oblarex.kids.cmk.foundation.ui.components.CmkTextButton
import com.oblarex.kids.cmk.foundation.ui.components.CmkTone

@Composable
fun GrowSection(i18n: KidsI18n, controller: CmkController) {
    CmkSectionTitle(i18n.t("cmk.home.grow.title"))
    CmkCard {
        Text(
            i18n.t("cmk.home.grow.body"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The fill fraction and the percent label are both computed by GrowGoal from the same
            // controller.progress, so the ring and its text agree only as long as those two
            // functions agree.
            CmkProgressRing(
                progress = GrowGoal.progress(controller.progress),
                label = i18n.t("cmk.grow.ring.label"),
                value = GrowGoal.percent(controller.progress).toString() + "%",
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Each tile takes weight(1f), so the two tiles split the row width equally with 8dp
        // between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CmkStatTile(
                label = i18n.t("cmk.grow.stat.messages"),
                value = controller.progress.messages.toString(),
                icon = CmkIcons.companion,
                modifier = Modifier.weight(1f),
            )
            CmkStatTile(
                label = i18n.t("cmk.grow.stat.missions"),
                value = controller.progress.missions.toString(),
                icon = CmkIcons.task,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // The streak is fed the session count as its days value; this card does no day calculation
        // of its own.
        CmkStreak(
            days = controller.progress.sessions,
            label = i18n.t("cmk.grow.streak.label"),
        )
        CmkSectionTitle(i18n.t("cmk.grow.goals.title"))
        // One row per goal, in the order growGoals() returns them; an empty list leaves only the
        // goals heading.
        for (goal in controller.growGoals()) {
            // Completion comes from GrowGoalPolicy, not from comparing the numbers here; for
            // example, current 3 and target 5 give the in-progress text followed by " 3/5".
            CmkKeyValueRow(
                label = i18n.t(goal.titleKey),
                value = i18n.t(
                    if (GrowGoalPolicy.isComplete(goal)) {
                        "cmk.grow.goal.complete"
                    } else {
                        "cmk.grow.goal.in_progress"
                    },
                ) + " " + goal.current.toString() + "/" + goal.target.toString(),
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        CmkStatusBanner(
            tone = CmkTone.Warning,
            title = i18n.t("cmk.grow.local_notice.title"),
            body = i18n.t("cmk.grow.local_notice.body"),
            icon = CmkIcons.offline,
        )
        // serverSyncState() is queried twice, once for the title key and once for the body key;
        // the title appends the sync token after " · " without translating it.
        CmkStatusBanner(
            tone = CmkTone.Warning,
            title = i18n.t(ServerSyncPolicy.key(controller.serverSyncState())) + " · " + controller.serverSyncToken(),
            body = i18n.t(ServerSyncPolicy.bodyKey(controller.serverSyncState())),
            icon = CmkIcons.info,
        )
        // Calls resetProgress directly, with no confirmation step in this card.
        CmkTextButton(
            label = i18n.t("cmk.grow.reset"),
            onClick = { controller.resetProgress() },
        )
    }
}
