package com.oblarex.kids.cmk.foundation

/**
 * An emergency contact entry.
 *
 * @property id stable identifier.
 * @property labelKey string-resource key for the contact's label.
 * @property contact the contact number.
 */
data class EmergencyContact(
    val id: String,
    val labelKey: String,
    val contact: String,
)
