/*
 * Defines each CMK color as a compile-time ARGB Int, in a light set and a Dark-prefixed set.
 * CmkTheme wraps these values as Compose Colors. It maps most of them onto Material color-scheme
 * slots and maps the text and scrim values onto CmkExtendedColors, choosing between the light and
 * dark sets by its darkTheme flag.
 */
package com.oblarex.kids.cmk.foundation.ui.theme

/**
 * Palette: brand primaries plus CMK-scoped roles, as ARGB ints.
 */
object CmkPalette {
    /**
     * A hex literal with FF in the alpha byte exceeds Int.MAX_VALUE, so Kotlin types it as Long.
     * toInt keeps the same 32 bits as a negative Int, which Color(Int) reads back as the same
     * ARGB.
     */
    const val BrandPrimary = 0xFF0E7C8B.toInt()
    const val OnBrandPrimary = 0xFFFFFFFF.toInt()
    const val BrandPrimaryContainer = 0xFFC4E9EE.toInt()
    const val OnBrandPrimaryContainer = 0xFF00363D.toInt()

    const val BrandSecondary = 0xFF9A5B00.toInt()
    const val OnBrandSecondary = 0xFFFFFFFF.toInt()
    const val BrandSecondaryContainer = 0xFFFFE0B2.toInt()
    const val OnBrandSecondaryContainer = 0xFF3A2200.toInt()

    const val Guardian = 0xFF5B4B9E.toInt()
    const val OnGuardian = 0xFFFFFFFF.toInt()
    const val GuardianContainer = 0xFFE5DFF8.toInt()
    const val OnGuardianContainer = 0xFF23184F.toInt()

    const val MockContainer = 0xFFE6E9EB.toInt()
    const val OnMockContainer = 0xFF3B3F43.toInt()

    const val LiveContainer = 0xFFB6E8E0.toInt()
    const val OnLiveContainer = 0xFF00443C.toInt()

    const val InfoContainer = 0xFFD8E6FF.toInt()
    const val OnInfoContainer = 0xFF073A7D.toInt()

    const val SuccessContainer = 0xFFD6F0D8.toInt()
    const val OnSuccessContainer = 0xFF12451A.toInt()
    /**
     * The Consent values equal the Success values here, and the dark pairs match the same way, so
     * the two roles render alike until one of them is edited.
     */
    const val ConsentContainer = 0xFFD6F0D8.toInt()
    const val OnConsentContainer = 0xFF12451A.toInt()

    const val WarningContainer = 0xFFFFE7BE.toInt()
    const val OnWarningContainer = 0xFF563600.toInt()

    const val OfflineContainer = 0xFFEDE3CE.toInt()
    const val OnOfflineContainer = 0xFF493D28.toInt()

    const val Background = 0xFFFFFBF7.toInt()
    const val OnBackground = 0xFF17191C.toInt()
    const val Surface = 0xFFFFFFFF.toInt()
    const val OnSurface = 0xFF17191C.toInt()
    const val SurfaceVariant = 0xFFF0EDE9.toInt()
    const val OnSurfaceVariant = 0xFF3F4246.toInt()
    const val SurfaceContainerHigh = 0xFFEDE9E4.toInt()

    const val Outline = 0xFF6E7276.toInt()
    const val OutlineVariant = 0xFFD3D6D9.toInt()
    /**
     * There is no separate light error color. CmkTheme uses OnErrorContainer as the light scheme's
     * error color and OnBrandPrimary as its onError.
     */
    const val ErrorContainer = 0xFFFBDAD7.toInt()
    const val OnErrorContainer = 0xFF6E0F0A.toInt()

    /** Dark palette. */
    const val DarkBackground = 0xFF0F1216.toInt()
    const val DarkOnBackground = 0xFFE7E2E6.toInt()
    const val DarkSurface = 0xFF14181D.toInt()
    const val DarkOnSurface = 0xFFE7E2E6.toInt()
    const val DarkSurfaceVariant = 0xFF23272C.toInt()
    const val DarkOnSurfaceVariant = 0xFFC4C8CC.toInt()

    const val DarkBrandPrimary = 0xFF62D3E0.toInt()
    /**
     * Several dark values reuse light ones with their roles swapped. DarkOnBrandPrimary equals
     * OnBrandPrimaryContainer, and each DarkOn…Container for primary, secondary and Guardian
     * equals the matching light container.
     */
    const val DarkOnBrandPrimary = 0xFF00363D.toInt()
    const val DarkBrandPrimaryContainer = 0xFF00505C.toInt()
    const val DarkOnBrandPrimaryContainer = 0xFFC4E9EE.toInt()

    const val DarkBrandSecondary = 0xFFFFB86B.toInt()
    const val DarkOnBrandSecondary = 0xFF452B00.toInt()
    const val DarkBrandSecondaryContainer = 0xFF613F00.toInt()
    const val DarkOnBrandSecondaryContainer = 0xFFFFE0B2.toInt()

    const val DarkGuardian = 0xFFC8BEF2.toInt()
    const val DarkOnGuardian = 0xFF2E2264.toInt()
    const val DarkGuardianContainer = 0xFF45397B.toInt()
    const val DarkOnGuardianContainer = 0xFFE5DFF8.toInt()

    const val DarkLiveContainer = 0xFF00382F.toInt()
    const val DarkOnLiveContainer = 0xFF8CE6D8.toInt()
    const val DarkMockContainer = 0xFF24272B.toInt()
    const val DarkOnMockContainer = 0xFFC9CDD0.toInt()
    const val DarkInfoContainer = 0xFF0A2A52.toInt()
    const val DarkOnInfoContainer = 0xFFA8C8FF.toInt()
    const val DarkSuccessContainer = 0xFF12361A.toInt()
    const val DarkOnSuccessContainer = 0xFFA8E6AC.toInt()
    const val DarkConsentContainer = 0xFF12361A.toInt()
    const val DarkOnConsentContainer = 0xFFA8E6AC.toInt()
    const val DarkWarningContainer = 0xFF3A2A00.toInt()
    const val DarkOnWarningContainer = 0xFFFFD68A.toInt()
    const val DarkOfflineContainer = 0xFF332C20.toInt()
    const val DarkOnOfflineContainer = 0xFFE4D3AC.toInt()
    /**
     * DarkError and DarkOnErrorContainer share one value.
     */
    const val DarkError = 0xFFFFB4AB.toInt()
    const val DarkOnError = 0xFF690005.toInt()
    const val DarkErrorContainer = 0xFF571512.toInt()
    const val DarkOnErrorContainer = 0xFFFFB4AB.toInt()
    const val DarkOutline = 0xFF8D9195.toInt()
    const val DarkOutlineVariant = 0xFF3B3F44.toInt()

    /**
     * These four text colors and the two scrims below go into CmkExtendedColors, not the Material
     * scheme. The plain names are used in light mode and the Dark-prefixed names in dark mode.
     */
    const val BrandPrimaryText = 0xFF0A5766.toInt()
    const val GuardianText = 0xFF4A3C86.toInt()
    const val DarkBrandText = 0xFF8FE3EE.toInt()
    const val DarkGuardianText = 0xFFD3C9F5.toInt()
    /**
     * The scrims need no toInt because their alpha bytes, 0x14 (20 of 255) and 0x33 (51 of 255),
     * keep the literal within Int range. This makes ScrimLight translucent black and ScrimDark
     * translucent white.
     */
    const val ScrimLight = 0x14000000
    const val ScrimDark = 0x33FFFFFF
}
