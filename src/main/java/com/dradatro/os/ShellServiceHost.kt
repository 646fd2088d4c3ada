package com.dradatro.os

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Hands a ShellService binder to each client that binds. */
class ShellServiceHost : Service() {
    override fun onBind(intent: Intent): IBinder = ShellService()
}
