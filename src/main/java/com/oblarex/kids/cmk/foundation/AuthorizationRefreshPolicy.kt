package com.oblarex.kids.cmk.foundation

/**
 * Authorization refresh and access-allow decisions. Only a confirmed
 * Authorized status allows access; Pending / Unknown stay blocked.
 */
object AuthorizationRefreshPolicy {

    /** True when the authorization status actually changed and requires a refresh. */
    fun requiresRefresh(
        previous: AuthorizationStatus?,
        current: AuthorizationStatus?,
    ): Boolean = previous != current

    /** Only Authorized permits access; missing/unknown status is treated as blocked. */
    fun isAccessAllowed(status: AuthorizationStatus?): Boolean =
        GuardianshipPolicy.isAuthorized(status ?: AuthorizationStatus.Unknown)
}
