/*
 * Defines the CMK palette as fixed Compose Color constants in one object, read directly by name.
 * Each value is an ARGB literal whose leading FF makes it fully opaque. The colours are grouped
 * into brand, light semantic and dark semantic sections, and each role comes as a base colour plus
 * a Container partner. Every light semantic role has a twin with the same name plus a Dark suffix,
 * but the brand and Guardian pairs have no dark twins here.
 */
package com.oblarex.kids.cmk.foundation.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Tokens de couleur CMK — couleurs de marque et tokens sémantiques système.
 *
 * ┌──────────────────────────────────────────────┐
 * │ § 1 — Brand                                  │
 * │ § 2 — Sémantiques light                      │
 * │ § 3 — Sémantiques dark                       │
 * └──────────────────────────────────────────────┘
 */
object CmkColors {

    // ═══════════════════════════════════════════
    // § 1 — Brand
    // ═══════════════════════════════════════════

    val BrandPrimary            = Color(0xFF2E7D8A)
    val BrandPrimaryContainer   = Color(0xFFB8E4EA)

    val BrandSecondary          = Color(0xFFB26A00)
    val BrandSecondaryContainer = Color(0xFFFFE0B2)

    val Guardian                = Color(0xFF5B4B9E)
    val GuardianContainer       = Color(0xFFE3DDF7)

    // ═══════════════════════════════════════════
    // § 2 — Sémantiques light
    // ═══════════════════════════════════════════

    val Success            = Color(0xFF2E7D32)
    val SuccessContainer   = Color(0xFFCDEBD0)

    val Warning            = Color(0xFF8A5A00)
    val WarningContainer   = Color(0xFFFFE4B3)

    val Error              = Color(0xFFB3261E)
    val ErrorContainer     = Color(0xFFF9DAD7)

    val Info               = Color(0xFF1565C0)
    val InfoContainer      = Color(0xFFD6E4FF)

    val Offline            = Color(0xFF6D5B3B)
    val OfflineContainer   = Color(0xFFEDE3CE)

    /**
     * Consent repeats the exact Success pair, so the two stay identical only if both are edited
     * together.
     */
    val Consent            = Color(0xFF2E7D32)
    val ConsentContainer   = Color(0xFFCDEBD0)

    val Mock               = Color(0xFF5F6368)
    val MockContainer      = Color(0xFFE3E6E8)

    val Live               = Color(0xFF00695C)
    val LiveContainer      = Color(0xFFB2DFDB)

    // ═══════════════════════════════════════════
    // § 3 — Sémantiques dark
    // ═══════════════════════════════════════════

    val SuccessDark            = Color(0xFF9FE0A6)
    /**
     * The dark pairs reverse lightness: the base colour is pale and its container is dark, the
     * opposite of the light pairs.
     */
    val SuccessContainerDark   = Color(0xFF14361A)

    val WarningDark            = Color(0xFFFFD27A)
    val WarningContainerDark   = Color(0xFF3D2E00)

    val ErrorDark              = Color(0xFFFFB4AB)
    val ErrorContainerDark     = Color(0xFF4A1512)

    val InfoDark               = Color(0xFF9CCAFF)
    val InfoContainerDark      = Color(0xFF10314F)

    val OfflineDark            = Color(0xFFE0CFA8)
    val OfflineContainerDark   = Color(0xFF3A3226)

    /**
     * ConsentDark and ConsentContainerDark likewise equal the SuccessDark pair value for value.
     */
    val ConsentDark            = Color(0xFF9FE0A6)
    val ConsentContainerDark   = Color(0xFF14361A)

    val MockDark               = Color(0xFFC6C9CC)
    val MockContainerDark      = Color(0xFF2A2D30)

    val LiveDark               = Color(0xFF7FE0D2)
    val LiveContainerDark      = Color(0xFF00382F)
}
