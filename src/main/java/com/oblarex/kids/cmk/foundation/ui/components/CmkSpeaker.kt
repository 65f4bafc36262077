/*
 * Draws an icon button that reads the given text aloud with Android's TextToSpeech engine. The
 * engine is created once with remember, and its language is set in the init callback after the
 * engine reports success. A DisposableEffect stops the engine and shuts it down when the button
 * leaves the composition. Engine calls are wrapped in runCatching, so a failure is swallowed and
 * the button does nothing when tapped.
 */
package com.oblarex.kids.cmk.foundation.ui.components

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.oblarex.kids.cmk.foundation.ui.theme.CmkSpacing
import java.util.Locale

@Composable
fun CmkSpeakButton(text: String, contentDescriptionText: String, modifier: Modifier = Modifier, localeTag: String? = null) {
    val context = LocalContext.current
    val tts = remember {
        runCatching {
            var instance: TextToSpeech? = null
            // The variable is declared before the constructor runs, so the init callback can reach
            // the engine it belongs to.
            instance = TextToSpeech(context) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    // A null localeTag falls back to the device's default locale.
                    runCatching { instance?.language = localeTag?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault() }
                }
            }
            instance
        }.getOrNull()
    }
    DisposableEffect(Unit) {
        onDispose { runCatching { tts?.stop(); tts?.shutdown() } }
    }
    // QUEUE_FLUSH drops any speech still playing, so each tap restarts the text instead of adding
    // it to a queue.
    val speak = remember(tts, text) { { runCatching { tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "cmk-read") }; Unit } }
    IconButton(onClick = speak, modifier = modifier.size(CmkSpacing.MinTouchTarget).semantics { contentDescription = contentDescriptionText }) {
        Icon(painter = painterResource(CmkIcons.speaker), contentDescription = null)
    }
}
