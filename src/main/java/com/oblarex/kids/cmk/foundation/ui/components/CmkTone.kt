/*
 * Lists the tones that components choose between for their styling.
 */
package com.oblarex.kids.cmk.foundation.ui.components

enum class CmkTone { Neutral, Info, Success, Warning, Error, Offline, Mock, Live, Consent, Guardian }
