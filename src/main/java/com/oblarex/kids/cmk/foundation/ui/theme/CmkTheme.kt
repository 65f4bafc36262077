/*
 * Builds the Material 3 theme from CmkPalette and CmkTokens and installs CMK-specific composition
 * locals around it. CmkTheme uses darkTheme to pick a color scheme and matching extended colors.
 * It rescales only the font scale through FontScalePolicy and provides these values with the
 * reduced-motion, dark-mode and touch-target values. It then calls MaterialTheme with fixed shapes
 * and typography. Outside a CmkTheme, the locals fall back to Unspecified colors and false.
 */
package com.oblarex.kids.cmk.foundation.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.oblarex.kids.cmk.foundation.FontScalePolicy

/**
 * A consumer with no enclosing CmkTheme gets Color.Unspecified for all three colors rather than an
 * error.
 */
val LocalCmkExtendedColors = staticCompositionLocalOf {
    CmkExtendedColors(
        brandText = Color.Unspecified,
        guardianText = Color.Unspecified,
        cardOverlay = Color.Unspecified,
    )
}

/**
 * This is false unless a caller passes reducedMotion = true to CmkTheme. CmkMotion.isReducedMotion
 * computes such a flag from system settings.
 */
val LocalCmkReducedMotion = staticCompositionLocalOf { false }

/** Non-color dark-mode signal. */
val LocalCmkDarkTheme = staticCompositionLocalOf { false }

private fun Int.asColor() = Color(this)

/**
 * Guardian colors fill Material's tertiary slots. Roles not passed here keep lightColorScheme's
 * built-in defaults.
 */
private val CmkLightScheme = lightColorScheme(
    primary = CmkPalette.BrandPrimary.asColor(),
    onPrimary = CmkPalette.OnBrandPrimary.asColor(),
    primaryContainer = CmkPalette.BrandPrimaryContainer.asColor(),
    onPrimaryContainer = CmkPalette.OnBrandPrimaryContainer.asColor(),
    secondary = CmkPalette.BrandSecondary.asColor(),
    onSecondary = CmkPalette.OnBrandSecondary.asColor(),
    secondaryContainer = CmkPalette.BrandSecondaryContainer.asColor(),
    onSecondaryContainer = CmkPalette.OnBrandSecondaryContainer.asColor(),
    tertiary = CmkPalette.Guardian.asColor(),
    onTertiary = CmkPalette.OnGuardian.asColor(),
    tertiaryContainer = CmkPalette.GuardianContainer.asColor(),
    onTertiaryContainer = CmkPalette.OnGuardianContainer.asColor(),
    background = CmkPalette.Background.asColor(),
    onBackground = CmkPalette.OnBackground.asColor(),
    surface = CmkPalette.Surface.asColor(),
    onSurface = CmkPalette.OnSurface.asColor(),
    surfaceVariant = CmkPalette.SurfaceVariant.asColor(),
    onSurfaceVariant = CmkPalette.OnSurfaceVariant.asColor(),
    outline = CmkPalette.Outline.asColor(),
    outlineVariant = CmkPalette.OutlineVariant.asColor(),
    error = CmkPalette.OnErrorContainer.asColor(),
    onError = CmkPalette.OnBrandPrimary.asColor(),
    errorContainer = CmkPalette.ErrorContainer.asColor(),
    onErrorContainer = CmkPalette.OnErrorContainer.asColor(),
)

/**
 * This matches the light scheme slot for slot, except that error and onError come from the
 * dedicated DarkError pair.
 */
private val CmkDarkScheme = darkColorScheme(
    primary = CmkPalette.DarkBrandPrimary.asColor(),
    onPrimary = CmkPalette.DarkOnBrandPrimary.asColor(),
    primaryContainer = CmkPalette.DarkBrandPrimaryContainer.asColor(),
    onPrimaryContainer = CmkPalette.DarkOnBrandPrimaryContainer.asColor(),
    secondary = CmkPalette.DarkBrandSecondary.asColor(),
    onSecondary = CmkPalette.DarkOnBrandSecondary.asColor(),
    secondaryContainer = CmkPalette.DarkBrandSecondaryContainer.asColor(),
    onSecondaryContainer = CmkPalette.DarkOnBrandSecondaryContainer.asColor(),
    tertiary = CmkPalette.DarkGuardian.asColor(),
    onTertiary = CmkPalette.DarkOnGuardian.asColor(),
    tertiaryContainer = CmkPalette.DarkGuardianContainer.asColor(),
    onTertiaryContainer = CmkPalette.DarkOnGuardianContainer.asColor(),
    background = CmkPalette.DarkBackground.asColor(),
    onBackground = CmkPalette.DarkOnBackground.asColor(),
    surface = CmkPalette.DarkSurface.asColor(),
    onSurface = CmkPalette.DarkOnSurface.asColor(),
    surfaceVariant = CmkPalette.DarkSurfaceVariant.asColor(),
    onSurfaceVariant = CmkPalette.DarkOnSurfaceVariant.asColor(),
    outline = CmkPalette.DarkOutline.asColor(),
    outlineVariant = CmkPalette.DarkOutlineVariant.asColor(),
    error = CmkPalette.DarkError.asColor(),
    onError = CmkPalette.DarkOnError.asColor(),
    errorContainer = CmkPalette.DarkErrorContainer.asColor(),
    onErrorContainer = CmkPalette.DarkOnErrorContainer.asColor(),
)

/**
 * With largeText on, a device font scale of 1.0 becomes 1.3 before clamping.
 */
private const val ZOOM_FONT_SCALE = 1.3f

private val FontFamilyDefault = FontFamily.SansSerif

/**
 * extraSmall and small share RADIUS_SMALL_DP, so they produce identical corners.
 */
private val CmkShapes = Shapes(
    extraSmall = RoundedCornerShape(CmkTokens.RADIUS_SMALL_DP.dp),
    small = RoundedCornerShape(CmkTokens.RADIUS_SMALL_DP.dp),
    medium = RoundedCornerShape(CmkTokens.RADIUS_MEDIUM_DP.dp),
    large = RoundedCornerShape(CmkTokens.RADIUS_LARGE_DP.dp),
    extraLarge = RoundedCornerShape(CmkTokens.RADIUS_EXTRA_LARGE_DP.dp),
)

/**
 * The line height is truncated by toInt, not rounded. For example, a ratio of 1.5 on 15 sp gives
 * 22.5, so the line height is 22 sp.
 */
private fun type(
    sizeSp: Int,
    weight: FontWeight = FontWeight.Normal,
    lineHeightSp: Int = (sizeSp * CmkTokens.LINE_HEIGHT_RATIO).toInt(),
) = TextStyle(
    fontSize = sizeSp.sp,
    fontWeight = weight,
    fontFamily = FontFamilyDefault,
    lineHeight = lineHeightSp.sp,
)

/**
 * displayLarge and displayMedium share DISPLAY_SP and differ only in weight. displaySmall is a
 * fixed 30 sp rather than a token.
 */
private val CmkTypography = Typography(
    displayLarge = type(CmkTokens.DISPLAY_SP, FontWeight.Bold),
    displayMedium = type(CmkTokens.DISPLAY_SP, FontWeight.SemiBold),
    displaySmall = type(30, FontWeight.SemiBold),
    headlineLarge = type(CmkTokens.HEADLINE_LARGE_SP, FontWeight.SemiBold),
    headlineMedium = type(CmkTokens.HEADLINE_MEDIUM_SP, FontWeight.SemiBold),
    headlineSmall = type(CmkTokens.HEADLINE_SMALL_SP, FontWeight.SemiBold),
    titleLarge = type(CmkTokens.TITLE_LARGE_SP, FontWeight.SemiBold),
    titleMedium = type(CmkTokens.TITLE_MEDIUM_SP, FontWeight.SemiBold),
    titleSmall = type(CmkTokens.TITLE_SMALL_SP, FontWeight.Medium),
    bodyLarge = type(CmkTokens.BODY_LARGE_SP),
    bodyMedium = type(CmkTokens.BODY_MEDIUM_SP),
    bodySmall = type(CmkTokens.BODY_SMALL_SP),
    labelLarge = type(CmkTokens.LABEL_LARGE_SP, FontWeight.Medium),
    labelMedium = type(CmkTokens.LABEL_MEDIUM_SP, FontWeight.Medium),
    labelSmall = type(CmkTokens.LABEL_SMALL_SP, FontWeight.Medium),
)

/**
 * reducedMotion defaults to false. Callers must detect it themselves and pass it in. largeText
 * draws all text at ZOOM_FONT_SCALE times the device's scale, before the clamp.
 */
@Composable
fun CmkTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    reducedMotion: Boolean = false,
    largeText: Boolean = false,
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) CmkDarkScheme else CmkLightScheme
    val baseDensity = LocalDensity.current
    // Pixel density is kept and only fontScale changes, so dp sizes stay fixed while sp text
    // scales. For example, 1.2 with largeText becomes 1.56 before FontScalePolicy.clamp bounds it.
    val cappedDensity = Density(
        density = baseDensity.density,
        fontScale = FontScalePolicy.clamp(baseDensity.fontScale * if (largeText) ZOOM_FONT_SCALE else 1f),
    )
    // This switches on the same darkTheme flag as the scheme. The dark text colors pair with the
    // white ScrimDark overlay, and the light ones pair with the black ScrimLight overlay.
    val extended = if (darkTheme) {
        CmkExtendedColors(
            brandText = CmkPalette.DarkBrandText.asColor(),
            guardianText = CmkPalette.DarkGuardianText.asColor(),
            cardOverlay = CmkPalette.ScrimDark.asColor(),
        )
    } else {
        CmkExtendedColors(
            brandText = CmkPalette.BrandPrimaryText.asColor(),
            guardianText = CmkPalette.GuardianText.asColor(),
            cardOverlay = CmkPalette.ScrimLight.asColor(),
        )
    }
    // MaterialTheme and all content sit inside this provider, so they see the capped density.
    // MinTouchTarget (56dp) replaces Material's default 48dp minimum touch target.
    CompositionLocalProvider(
        LocalCmkExtendedColors provides extended,
        LocalCmkReducedMotion provides reducedMotion,
        LocalCmkDarkTheme provides darkTheme,
        LocalDensity provides cappedDensity,
        LocalMinimumInteractiveComponentSize provides CmkSpacing.MinTouchTarget,
    ) {
        // Shapes and typography are the same in both modes; only colorScheme follows darkTheme.
        MaterialTheme(
            colorScheme = colors,
            shapes = CmkShapes,
            typography = CmkTypography,
            content = content,
        )
    }
}
