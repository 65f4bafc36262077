/*
 * Translates UI message keys using the "messages" object of a JSON asset, which is read and parsed
 * once on the first lookup; setLocale only changes which tag later t calls read.
 */
package com.oblarex.kids.cmk.foundation.i18n

import android.content.Context
import org.json.JSONObject

/**
 * Minimal UI message resource lookup backed by a local JSON asset.
 */
class KidsI18n(
    private val context: Context,
    private var localeTag: String,
) {
    private val bundle: JSONObject by lazy {
        val raw = context.assets.open("i18n/messages.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        JSONObject(raw).getJSONObject("messages")
    }

    fun setLocale(tag: String) {
        localeTag = tag
    }

    fun t(key: String): String {
        val row = bundle.optJSONObject(key) ?: return key
        // A blank or absent entry for the tag falls back to "en", and then to the key itself.
        return row.optString(localeTag).ifBlank { row.optString("en").ifBlank { key } }
    }
}
