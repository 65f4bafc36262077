package com.oblarex.kids.cmk.foundation

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * Lightweight locale controller for CMK (4 languages: ja-JP / en / zh-Hans / zh-Hant).
 *
 * Uses AppCompatDelegate.setApplicationLocales().
 * Persists the chosen BCP-47 language tag in SharedPreferences so it survives restarts.
 *
 * BCP-47 tags:
 *   "ja-JP"   → Japanese
 *   "en"      → English
 *   "zh-Hans" → Chinese Simplified
 *   "zh-Hant" → Chinese Traditional
 */
object LocaleController {

    private const val PREFS = "cmk_locale"
    private const val KEY   = "locale_tag"

    /** Supported language tags in display / cycle order. */
    val supportedTags = listOf("ja-JP", "en", "zh-Hans", "zh-Hant")

    /** Returns the persisted locale tag, falling back to system default. */
    fun load(context: Context): String {
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)
        // A stored tag outside supportedTags is ignored in favour of the system default, rather
        // than applied.
        if (saved != null && saved in supportedTags) return saved
        val sys = Locale.getDefault().toLanguageTag()
        // The fallback is computed on each call and is never persisted here.
        return fromSystemTag(sys)
    }

    /** Persists [tag] without applying (caller must also call apply()). */
    fun save(context: Context, tag: String) {
        // The tag is not validated here; load discards unsupported values later.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, tag).apply()
    }

    /**
     * Maps a raw system BCP-47 tag to one of our 4 supported tags.
     * Anything that is neither Chinese nor English falls back to Japanese.
     */
    fun fromSystemTag(tag: String): String = when {
        // This is checked before the generic zh branch, so "zh-TW", "zh-HK" and "zh-Hant-TW" map
        // to zh-Hant, while "zh-CN" falls through to zh-Hans.
        tag.startsWith("zh") && (tag.contains("TW") || tag.contains("HK") || tag.contains("Hant")) -> "zh-Hant"
        tag.startsWith("zh")  -> "zh-Hans"
        // Any other language, e.g. "fr-FR", falls back to "ja-JP".
        tag.startsWith("en")  -> "en"
        else                  -> "ja-JP"
    }

    /** Applies [tag] as the active app locale. */
    fun apply(tag: String) {
        // Script tags are mapped to region tags for the zh variants
        val applyTag = when (tag) {
            "zh-Hans" -> "zh-CN"
            "zh-Hant" -> "zh-TW"
            else      -> tag
        }
        AppCompatDelegate.setApplicationLocales(
            LocaleListCompat.forLanguageTags(applyTag)
        )
    }

    /** Cycles to the next locale in [supportedTags] after [current]. */
    fun next(current: String): String {
        // An unknown current gives index -1, coerced to 0, so it returns "en". "zh-Hant" wraps to
        // "ja-JP".
        val idx = supportedTags.indexOf(current).coerceAtLeast(0)
        return supportedTags[(idx + 1) % supportedTags.size]
    }
}
