/*
 * Three-way merge for one counter: compares local and server against the common base to pick the
 * side that changed, falling back to the larger value when both changed.
 */
package com.oblarex.kids.cmk.foundation

import kotlin.math.max

object GrowSyncPolicy {
    fun resolve(delta: GrowDelta): ConflictResolution {
        if (delta.localValue == delta.serverValue) {
            return ConflictResolution.AcceptServer
        }
        if (delta.baseValue == delta.serverValue) {
            return ConflictResolution.KeepLocal
        }
        if (delta.baseValue == delta.localValue) {
            return ConflictResolution.AcceptServer
        }
        // Example: base 3, local 5, server 4 means both changed, so Merge yields 5.
        return ConflictResolution.Merge
    }

    fun mergedValue(delta: GrowDelta): Int = max(delta.localValue, delta.serverValue)

    fun effectiveValue(delta: GrowDelta): Int = when (resolve(delta)) {
        ConflictResolution.KeepLocal -> delta.localValue
        ConflictResolution.AcceptServer -> delta.serverValue
        ConflictResolution.Merge -> mergedValue(delta)
    }
}
