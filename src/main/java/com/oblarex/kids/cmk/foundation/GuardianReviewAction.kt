package com.oblarex.kids.cmk.foundation

/** Aksi apply yang menghasilkan state berikutnya. */
enum class GuardianReviewAction {
    /** Tandai Reviewed. */
    Review,

    /** Eskalasi. */
    Escalate,

    /** Kembalikan ke Pending Review. */
    Reset
}
