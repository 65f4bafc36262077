package com.oblarex.kids.cmk.foundation

/**
 * One row in the integration surface registry.
 *
 * `noteKey` is a lookup key for a one-line human description.
 */
data class IntegrationEntry(
    val id: String,
    val domain: String,
    val cls: IntegrationClass,
    val noteKey: String,
)
