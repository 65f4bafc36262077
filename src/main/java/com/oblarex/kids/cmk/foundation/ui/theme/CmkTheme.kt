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
 * Outside CmkTheme every field reads as Color.Unspecified. A static local recomposes the whole
 * subtree when its value changes, instead of tracking individual reads.
 */
val LocalCmkExtendedColors = staticCompositionLocalOf {
    CmkExtendedColors(
        brandText = Color.Unspecified,
        guardianText = Color.Unspecified,
        cardOverlay = Color.Unspecified,
    )
}

/**
 * This reads false outside CmkTheme. CmkTheme passes its own parameter and never calls
 * CmkMotion.isReducedMotion.
 */
val LocalCmkReducedMotion = staticCompositionLocalOf { false }

/** Non-color dark-mode signal. */
val LocalCmkDarkTheme = staticCompositionLocalOf { false }

/**
 * Color(Int) treats the value as packed ARGB, which matches the CmkPalette constants.
 */
private fun Int.asColor() = Color(this)

/**
 * Here error is OnErrorContainer and onError is the white OnBrandPrimary. Roles not listed keep
 * the lightColorScheme defaults.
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
 * Roles not listed keep the darkColorScheme defaults.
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

private const val ZOOM_FONT_SCALE = 1.3f

private val FontFamilyDefault = FontFamily.SansSerif

private val CmkShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * The default line height is 1.5 times the size, truncated to Int. Every size used here is even,
 * so the result is exact, for example 18 gives 27.
 */
private fun type(
    sizeSp: Int,
    weight: FontWeight = FontWeight.Normal,
    lineHeightSp: Int = (sizeSp * 1.5).toInt(),
) = TextStyle(
    fontSize = sizeSp.sp,
    fontWeight = weight,
    fontFamily = FontFamilyDefault,
    lineHeight = lineHeightSp.sp,
)

/**
 * No style goes below 16sp. FontScalePolicy still bounds how much any of them can scale.
 */
private val CmkTypography = Typography(
    displayLarge = type(32, FontWeight.Bold),
    displayMedium = type(32, FontWeight.SemiBold),
    displaySmall = type(30, FontWeight.SemiBold),
    headlineLarge = type(30, FontWeight.SemiBold),
    headlineMedium = type(28, FontWeight.SemiBold),
    headlineSmall = type(24, FontWeight.SemiBold),
    titleLarge = type(24, FontWeight.SemiBold),
    titleMedium = type(22, FontWeight.SemiBold),
    titleSmall = type(20, FontWeight.Medium),
    bodyLarge = type(20),
    bodyMedium = type(18),
    bodySmall = type(18),
    labelLarge = type(18, FontWeight.Medium),
    labelMedium = type(16, FontWeight.Medium),
    labelSmall = type(16, FontWeight.Medium),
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
    // Only fontScale is clamped. dp sizes keep the device density, while sp text scales within
    // FontScalePolicy's range.
    val cappedDensity = Density(
        density = baseDensity.density,
        fontScale = FontScalePolicy.clamp(baseDensity.fontScale * if (largeText) ZOOM_FONT_SCALE else 1f),
    )
    // This uses the same darkTheme flag as the color scheme, so extended and Material colors
    // always come from the same mode.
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
    // 56.dp replaces Material's default 48dp minimum touch target.
    CompositionLocalProvider(
        LocalCmkExtendedColors provides extended,
        LocalCmkReducedMotion provides reducedMotion,
        LocalCmkDarkTheme provides darkTheme,
        LocalDensity provides cappedDensity,
        LocalMinimumInteractiveComponentSize provides 56.dp,
    ) {
        MaterialTheme(
            colorScheme = colors,
            shapes = CmkShapes,
            typography = CmkTypography,
            content = content,
        )
    }
}
