/*
 * Installs NativeCrashTrace once per process, before any activity starts.
 */
package com.telmetec.app

import android.app.Application

class ObgApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        NativeCrashTrace.install(this)
    }
}
