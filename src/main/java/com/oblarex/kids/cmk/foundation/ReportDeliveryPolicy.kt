package com.oblarex.kids.cmk.foundation

/**
 * Report-DELIVERY rules (distinct from lifecycle [ReportPolicy]).
 *
 * Only an actually-confirmed delivery counts as success; a relay-accepted but
 * unconfirmed record stays "pending".
 */
object ReportDeliveryPolicy {

    /** Did the relay actually confirm delivery of the report? */
    fun isSuccess(delivery: ReportDelivery): Boolean =
        delivery == ReportDelivery.DeliveryConfirmed

    /** Relay accepted but no receipt yet — still pending. */
    fun isPending(delivery: ReportDelivery): Boolean =
        delivery == ReportDelivery.SubmittedToBackend

    /** Confirmed or failed: the delivery will not change on its own. */
    fun isTerminal(delivery: ReportDelivery): Boolean =
        delivery == ReportDelivery.DeliveryConfirmed || delivery == ReportDelivery.Failed

    /** String key for the delivery state: `cmk.safety.report.delivery.<name>`. */
    fun key(delivery: ReportDelivery): String = when (delivery) {
        // The keys are literals, so renaming a constant leaves its key unchanged. The when is
        // exhaustive, so a new ReportDelivery member will not compile until it gets a key.
        ReportDelivery.RecordedLocally -> "cmk.safety.report.delivery.recorded_locally"
        ReportDelivery.SubmittedToBackend -> "cmk.safety.report.delivery.submitted_to_backend"
        ReportDelivery.DeliveryConfirmed -> "cmk.safety.report.delivery.delivery_confirmed"
        ReportDelivery.Failed -> "cmk.safety.report.delivery.failed"
    }

    /**
     * Moves to [ReportDelivery.DeliveryConfirmed] once the backend confirms;
     * otherwise keeps the local state.
     */
    fun reconcile(local: ReportDelivery, backendConfirmed: Boolean): ReportDelivery = if (backendConfirmed) ReportDelivery.DeliveryConfirmed else local
}
