/*
 * Maps each named icon to its drawable resource id, so UI code can refer to icons through this one
 * object instead of through R.drawable. Each value is a plain Int read from the generated
 * resources class, and nothing is loaded or painted here. Callers pass these ids to
 * painterResource, as CmkSpeakButton does with speaker. A drawable that is renamed or removed
 * stops the matching property from compiling.
 */
package com.oblarex.kids.cmk.foundation.ui.components

import com.oblarex.kids.cmk.foundation.R

object CmkIcons {
    val childAvatar: Int = R.drawable.ic_cmk_avatar_child
    val offlineIllustration: Int = R.drawable.ic_cmk_offline_illustration
    val home: Int = R.drawable.ic_cmk_home
    val explore: Int = R.drawable.ic_cmk_explore
    val family: Int = R.drawable.ic_cmk_family
    val companion: Int = R.drawable.ic_cmk_companion
    val safe: Int = R.drawable.ic_cmk_safe
    val guardian: Int = R.drawable.ic_cmk_guardian
    val check: Int = R.drawable.ic_cmk_check
    val warning: Int = R.drawable.ic_cmk_warning
    val lock: Int = R.drawable.ic_cmk_lock
    val info: Int = R.drawable.ic_cmk_info
    val offline: Int = R.drawable.ic_cmk_offline
    val grow: Int = R.drawable.ic_cmk_grow
    val sos: Int = R.drawable.ic_cmk_sos
    val speaker: Int = R.drawable.ic_cmk_speaker
    val task: Int = R.drawable.ic_cmk_task
    val star: Int = R.drawable.ic_cmk_star
    val back: Int = R.drawable.ic_cmk_arrow_back
    val chevron: Int = R.drawable.ic_cmk_chevron
    val search: Int = R.drawable.ic_cmk_search
    val clock: Int = R.drawable.ic_cmk_clock
    val chart: Int = R.drawable.ic_cmk_chart
    val shieldCheck: Int = R.drawable.ic_cmk_shield_check
    val refresh: Int = R.drawable.ic_cmk_refresh
    val heart: Int = R.drawable.ic_cmk_heart
    val location: Int = R.drawable.ic_cmk_location
    val book: Int = R.drawable.ic_cmk_book
    val sun: Int = R.drawable.ic_cmk_sun
}
