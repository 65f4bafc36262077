/*
 * Tiers for how an integration surface is backed, each with an upper-case label.
 */
package com.oblarex.kids.cmk.foundation

/** Integration classification tiers. */
enum class IntegrationClass(val label: String) {
    Live("LIVE"),
    Staging("STAGING"),
    Mock("MOCK"),
    NotImplemented("NOT_IMPLEMENTED"),
}
