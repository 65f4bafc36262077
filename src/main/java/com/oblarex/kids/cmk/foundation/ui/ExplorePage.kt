/*
 * Builds the Explore screen as one page from the state a CmkController exposes. The composable
 * reads the connection mode, the saved place ids and the selected category. It then lays out, in
 * order, the status banners, an age card, the category chips, the saved places, the place tiles,
 * an optional detail card and a mission card. Each tap calls a controller method and keeps no
 * local state, so what changes on screen comes from the controller's values on the next
 * composition. The helper composables below each draw the inside of one card and receive the i18n
 * and controller they need.
 */
package com.oblarex.kids.cmk.foundation.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblarex.kids.cmk.foundation.ExploreAgePolicy
import com.oblarex.kids.cmk.foundation.ExploreContentDetail
import com.oblarex.kids.cmk.foundation.ServerSyncPolicy
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.foundation.ui.components.CmkCard
import com.oblarex.kids.cmk.foundation.ui.components.CmkEmptyIllustration
import com.oblarex.kids.cmk.foundation.ui.components.CmkFilterChip
import com.oblarex.kids.cmk.foundation.ui.components.CmkIconLabel
import com.oblarex.kids.cmk.foundation.ui.components.CmkIcons
import com.oblarex.kids.cmk.foundation.ui.components.CmkKeyValueRow
import com.oblarex.kids.cmk.foundation.ui.components.CmkPlaceTile
import com.oblarex.kids.cmk.foundation.ui.components.CmkPrimaryButton
import com.oblarex.kids.cmk.foundation.ui.components.CmkSecondaryButton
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
    // Offline only adds the illustration and the second offline banner further down; the
    // not-connected banner is drawn in every mode.
    val offline = controller.connectionMode == CmkConnectionMode.Offline
    val savedPlaces = controller.savedPlaceIds
    // The tile list below holds only the places of the chip that is currently selected, because it
    // is looked up by the controller's category id.
    val places = CmkContent.placesByCategory(controller.exploreCategoryId)

    CmkPage(
        iconRes = CmkIcons.explore,
        title = i18n.t("cmk.explore.title"),
        subtitle = i18n.t("cmk.explore.subtitle"),
        modifier = modifier,
    ) {
        // This banner and the next one have no condition, so they appear whether or not the device
        // is online.
        CmkStatusBanner(
            tone = CmkTone.Mock,
            title = i18n.t("cmk.explore.mock.title"),
            body = i18n.t("cmk.explore.mock.body"),
            icon = CmkIcons.info,
        )
        CmkStatusBanner(
            tone = CmkTone.Offline,
            title = i18n.t("cmk.sync.not_connected.title"),
            body = i18n.t("cmk.sync.not_connected.body"),
            icon = CmkIcons.offline,
        )

        if (offline) {
            CmkEmptyIllustration(
                icon = CmkIcons.offlineIllustration,
                contentDescription = i18n.t("cmk.explore.offline.illustration_description"),
            )
            CmkStatusBanner(
                tone = CmkTone.Offline,
                title = i18n.t("cmk.explore.offline.title"),
                body = i18n.t("cmk.explore.offline.body"),
                icon = CmkIcons.offline,
            )
        }

        // One sync state feeds both the title key and the body key. The title appends the
        // controller's sync token after a middle dot, so it reads "<translated status> · <token>".
        val sync = controller.serverSyncState()
        CmkStatusBanner(
            tone = CmkTone.Warning,
            title = "${i18n.t(ServerSyncPolicy.key(sync))} · ${controller.serverSyncToken()}",
            body = i18n.t(ServerSyncPolicy.bodyKey(sync)),
            icon = CmkIcons.info,
        )

        CmkSectionTitle(i18n.t("cmk.explore.age.title"))
        CmkCard {
            ageCardContent(i18n, controller)
        }

        CmkSectionTitle(i18n.t("cmk.explore.filter.title"))
        // Horizontal scrolling lets a long set of chips run past the screen width instead of
        // wrapping.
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
        // An empty set shows placeholder text instead of a card of names.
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
        // Each tile's saved mark comes from membership in the saved id set. The icon is the book
        // for the indoor kind key and the location icon for every other kind.
        places.forEach { place ->
            val saved = savedPlaces.contains(place.id)
            CmkPlaceTile(
                icon = if (place.kindKey == "cmk.explore.kind.indoor") CmkIcons.book else CmkIcons.location,
                title = i18n.t(place.nameKey),
                subtitle = i18n.t(place.kindKey),
                saved = saved,
                onToggleSaved = { controller.toggleSavedPlace(place.id) },
                toggleLabel = i18n.t("cmk.explore.saved.add"),
                savedLabel = i18n.t("cmk.explore.saved.remove"),
            )
            // Selecting a place here makes the detail card further down appear, provided
            // selectedExploreDetail then returns it.
            CmkTextButton(i18n.t("cmk.explore.detail.action"), onClick = { controller.selectExplore(place.id) })
        }

        // When no place is selected, the whole detail section, title included, is left out.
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

/** The child's age with its band and the places that suit it; the buttons move the age by one. */
@Composable
internal fun ageCardContent(i18n: KidsI18n, controller: CmkController) {
    // The band is computed once and then drives both the band label and the adaptation text.
    val band = ExploreAgePolicy.band(controller.exploreAge)
    CmkKeyValueRow(i18n.t("cmk.explore.age.label"), "${controller.exploreAge} · ${i18n.t(ExploreAgePolicy.bandKey(band))}")
    Text(i18n.t(ExploreAgePolicy.adaptationKey(band)), style = MaterialTheme.typography.bodyMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The buttons pass the age minus or plus one straight to the controller; any limit on the
        // age is left to selectExploreAge.
        CmkSecondaryButton(i18n.t("cmk.explore.age.younger_action"), { controller.selectExploreAge(controller.exploreAge - 1) })
        CmkSecondaryButton(i18n.t("cmk.explore.age.older_action"), { controller.selectExploreAge(controller.exploreAge + 1) })
    }
    Text(i18n.t("cmk.explore.age.fits"), style = MaterialTheme.typography.labelMedium)
    // Each matching item becomes a bullet line; with no matches, only the heading above is shown.
    controller.ageAppropriateExplore().forEach { Text("• ${i18n.t(it.titleKey)}", style = MaterialTheme.typography.bodyMedium) }
}

@Composable
internal fun emptySavedContent(i18n: KidsI18n) {
    Text(i18n.t("cmk.explore.saved.empty"), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The names follow the catalogue order of explorePlaces rather than the set's order. A saved id
 * with no matching place is skipped.
 */
@Composable
internal fun savedContent(savedIds: Set<String>, i18n: KidsI18n) {
    CmkContent.explorePlaces.filter { it.id in savedIds }.forEach { place ->
        CmkIconLabel(CmkIcons.star, i18n.t(place.nameKey), MaterialTheme.colorScheme.primary)
    }
}

/** The selected place: summary, category, ages and availability, and a way to close it. */
@Composable
internal fun detailCardContent(i18n: KidsI18n, detail: ExploreContentDetail, controller: CmkController) {
    Text(i18n.t(detail.titleKey), style = MaterialTheme.typography.titleSmall)
    Text(i18n.t(detail.summaryKey), style = MaterialTheme.typography.bodyMedium)
    // An unknown category id falls back to showing the raw id instead of a translated label.
    val category = CmkContent.exploreCategories.firstOrNull { it.id == detail.categoryId }
    CmkKeyValueRow(i18n.t("cmk.explore.detail.category"), category?.let { i18n.t(it.labelKey) } ?: detail.categoryId)
    // The ages are printed as a range joined by an en dash, for example minAge 4 and maxAge 8 give
    // "4–8".
    CmkKeyValueRow(i18n.t("cmk.explore.detail.ages"), "${detail.minAge}–${detail.maxAge}")
    CmkKeyValueRow(i18n.t("cmk.explore.detail.availability"), i18n.t(ExploreAgePolicy.availabilityKey(detail.availability)))
    // Passing null clears the selection, so the detail section disappears from ExplorePage.
    CmkTextButton(i18n.t("cmk.explore.detail.close"), onClick = { controller.selectExplore(null) })
}

/** Starts a mission and opens the Companion tab, where its prompt waits in the field. */
@Composable
internal fun companionCardContent(i18n: KidsI18n, onOpenCompanion: () -> Unit, controller: CmkController) {
    Text(i18n.t("cmk.explore.mission.title"), style = MaterialTheme.typography.titleSmall)
    Text(i18n.t("cmk.explore.mission.body"), style = MaterialTheme.typography.bodyMedium)
    // startMission runs before onOpenCompanion, so the mission is already set in the controller
    // when the Companion tab opens.
    CmkPrimaryButton(
        text = i18n.t("cmk.explore.mission.action"),
        onClick = {
            controller.startMission()
            onOpenCompanion()
        },
        icon = CmkIcons.companion,
    )
}
