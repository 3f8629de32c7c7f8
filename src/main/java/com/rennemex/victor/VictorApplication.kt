/*
 * Application that owns one lazily created companion session and closes it on termination.
 */
package com.rennemex.victor

import android.app.Application

class VictorApplication : Application() {
    val session by lazy { CompanionSessionOwner(this) }

    override fun onTerminate() {
        session.close()
        super.onTerminate()
    }
}
