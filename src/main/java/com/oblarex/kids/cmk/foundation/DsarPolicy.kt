package com.oblarex.kids.cmk.foundation

import java.util.UUID

/**
 * Pure strategy for recording a data-rights request.
 *
 * No Android APIs, no persistence. A request is created in the
 * recorded-locally state.
 */
object DsarPolicy {

    /** Build a fresh request in the recorded-locally state. */
    fun record(
        kind: DsarKind,
        childProfileId: String,
        familyId: String,
        nowMillis: Long,
        id: String = UUID.randomUUID().toString(),
    ): DsarRequest = DsarRequest(
        id = id,
        kind = kind,
        childProfileId = childProfileId,
        familyId = familyId,
        requestedAtMillis = nowMillis,
        status = DsarStatus.RecordedLocally,
    )

    /** A request counts as success only once it has been submitted. */
    fun isSuccess(status: DsarStatus): Boolean = status == DsarStatus.Submitted

    /** String-resource key describing this status to the parent. */
    fun statusKey(status: DsarStatus): String = when (status) {
        // The when covers every status, so a new status will not compile until it gets a key here.
        // record always starts at RecordedLocally and never produces the other three statuses.
        DsarStatus.NotConnected -> "cmk.dsar.status.not_connected"
        DsarStatus.RecordedLocally -> "cmk.dsar.status.recorded"
        DsarStatus.Submitted -> "cmk.dsar.status.submitted"
        DsarStatus.Failed -> "cmk.dsar.status.failed"
    }
}
