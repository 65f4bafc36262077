package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblarex.kids.cmk.foundation.ServerSyncPolicy
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.components.CmkCard
import com.oblarex.kids.cmk.foundation.ui.components.CmkEmptyIllustration
import com.oblarex.kids.cmk.foundation.ui.components.CmkFilterChip
import com.oblarex.kids.cmk.foundation.ui.components.CmkIcons
import com.oblarex.kids.cmk.foundation.ui.components.CmkPlaceTile
import com.oblarex.kids.cmk.foundation.ui.components.CmkSectionTitle
import com.oblarex.kids.cmk.foundation.ui.components.CmkStatusBanner
import com.oblarex.kids.cmk.foundation.ui.components.CmkTextButton
import com.oblarex.kids.cmk.foundation.ui.components.CmkTone

@Composable
fun ExplorePage(
    i18n: KidsI18n,
    controller: CmkController,
    modifier: Modifier = Modifier,
    onOpenCompanion: () -> Unit,
) {
    // Only the exact Offline mode counts as offline here; every other connection mode hides the
    // offline illustration and banner.
    val offline = controller.connectionMode == CmkConnectionMode.Offline
    val savedPlaces = controller.savedPlaceIds
    // The list follows the current category on every recomposition, so picking a chip re-filters
    // the places shown below.
    val places = CmkContent.placesByCategory(controller.exploreCategoryId)

    CmkPage(
        icon = CmkIcons.Explore,
        title = i18n.t("cmk.explore.title"),
        subtitle = i18n.t("cmk.explore.subtitle"),
        modifier = modifier,
    ) {
        CmkStatusBanner(
            tone = CmkTone.Mock,
            title = i18n.t("cmk.explore.mock.title"),
            body = i18n.t("cmk.explore.mock.body"),
            icon = CmkIcons.Info,
        )
        CmkStatusBanner(
            tone = CmkTone.Offline,
            title = i18n.t("cmk.sync.not_connected.title"),
            body = i18n.t("cmk.sync.not_connected.body"),
            icon = CmkIcons.Offline,
        )

        if (offline) {
            CmkEmptyIllustration(
                icon = CmkIcons.OfflineIllustration,
                contentDescription = i18n.t("cmk.explore.offline.illustration_description"),
            )
            CmkStatusBanner(
                tone = CmkTone.Offline,
                title = i18n.t("cmk.explore.offline.title"),
                body = i18n.t("cmk.explore.offline.body"),
                icon = CmkIcons.Offline,
            )
        }

        val sync = controller.serverSyncState()
        CmkStatusBanner(
            tone = CmkTone.Warning,
            title = "${i18n.t(ServerSyncPolicy.key(sync))} · ${controller.serverSyncToken()}",
            body = i18n.t(ServerSyncPolicy.bodyKey(sync)),
            icon = CmkIcons.Info,
        )

        CmkSectionTitle(i18n.t("cmk.explore.age.title"))
        CmkCard {
            ageCardContent(i18n, controller)
        }

        CmkSectionTitle(i18n.t("cmk.explore.filter.title"))
        // Horizontal scrolling lets the chip row grow wider than the screen without wrapping.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CmkContent.exploreCategories.forEach { category ->
                CmkFilterChip(
                    label = i18n.t(category.labelKey),
                    selected = controller.exploreCategoryId == category.id,
                    onClick = { controller.setExploreCategory(category.id) },
                )
            }
        }

        CmkSectionTitle(i18n.t("cmk.explore.saved.title"))
        if (savedPlaces.isEmpty()) {
            CmkCard {
                emptySavedContent(i18n)
            }
        } else {
            CmkCard {
                savedContent(savedPlaces, i18n)
            }
        }

        CmkSectionTitle(i18n.t("cmk.explore.places.title"))
        places.forEach { place ->
            val saved = savedPlaces.contains(place.id)
            CmkPlaceTile(
                icon = if (place.kindKey == "cmk.explore.kind.indoor") CmkIcons.Book else CmkIcons.Location,
                title = i18n.t(place.nameKey),
                subtitle = i18n.t(place.kindKey),
                saved = saved,
                onToggleSaved = { controller.toggleSavedPlace(place.id) },
                toggleLabel = i18n.t("cmk.explore.saved.add"),
                savedLabel = i18n.t("cmk.explore.saved.remove"),
            )
            CmkTextButton(i18n.t("cmk.explore.detail.action"), onClick = { controller.selectExplore(place.id) })
        }

        // This section appears only while the controller reports a selected place, which the
        // detail buttons above set through selectExplore.
        controller.selectedExploreDetail()?.let { detail ->
            CmkSectionTitle(i18n.t("cmk.explore.detail.title"))
            CmkCard {
                detailCardContent(i18n, detail, controller)
            }
        }

        CmkCard {
            companionCardContent(i18n, onOpenCompanion, controller)
        }
    }
}
