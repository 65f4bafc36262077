package com.oblarex.kids.cmk.foundation

/**
 * Android visual authority manifest ID + approval state.
 *
 * Current state: CANDIDATE, owner approval PENDING.
 */
object CmkAuthority {
    /**
     * Plain identifier constants; nothing here reads the referenced manifest, token or doc files.
     */
    const val AUTHORITY_ID = "CMK_ANDROID_VISUAL_AUTHORITY_R1"
    const val AUTHORITY_STATUS = "CANDIDATE_NOT_APPROVED"
    const val OWNER_APPROVAL = "PENDING"
    const val DESIGN_AUTHORITY_PROJECT = "CMK_ANDROID"
    const val DESIGN_AUTHORITY_MANIFEST = "DESIGN_AUTHORITY_MANIFEST.json"
    const val TOKEN_SOURCE_ARTIFACT = "CMK_ANDROID_TOKEN_SOURCE_R1.json"
    const val FROZEN_BASELINE_DOC = "docs/architecture/10-ui-page-spec/04-child-app.md"
    /** Sources that must never become Android authority. */
    val FORBIDDEN_SOURCES: List<String> = listOf(
        "docs/cursor admin R3 web design",
        "R11/R12/R13 implementation screenshots",
    )
    /**
     * Fixed at false; changing AUTHORITY_STATUS or OWNER_APPROVAL does not change it.
     */
    val isApproved: Boolean get() = false // PENDING owner approval = not approved
}
