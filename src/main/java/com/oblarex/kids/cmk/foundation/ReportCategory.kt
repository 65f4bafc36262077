package com.oblarex.kids.cmk.foundation

/**
 * "I need adult help": closed list of report categories.
 */
enum class ReportCategory {
    /**
     * ReportStore saves these by name; renaming one drops saved reports of it.
     */
    Bullying,
    UnsafeContent,
    Contact,
    SomethingElse,
}
