/*
 * Lists four navigation tabs, each with a label key and an accessibility label key.
 */
package com.oblarex.kids.cmk.foundation.ui

enum class CmkTab(val key: String, val a11yKey: String) {
    Home("cmk.nav.home", "cmk.nav.home.a11y"),
    Companion("cmk.nav.learn", "cmk.nav.learn.a11y"),
    Explore("cmk.nav.explore", "cmk.nav.explore.a11y"),
    Safe("cmk.nav.safe", "cmk.nav.safe.a11y"),
}
