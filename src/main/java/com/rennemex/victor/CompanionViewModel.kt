/*
 * Exposes the shared session held by VictorApplication; the cast throws for any other Application
 * type.
 */
package com.rennemex.victor

import android.app.Application

import androidx.lifecycle.AndroidViewModel

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    val session = (application as VictorApplication).session
}
