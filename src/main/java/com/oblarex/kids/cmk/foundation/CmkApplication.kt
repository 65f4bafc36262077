package com.oblarex.kids.cmk.foundation

import android.app.Application

class CmkApplication : Application() {
    /**
     * Runs once per process, before any activity or service is created.
     */
    override fun onCreate() {
        super.onCreate()
        // Child app defaults to 日本語.
        LocaleController.apply("ja-JP")
    }
}
