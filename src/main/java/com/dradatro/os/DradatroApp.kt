package com.dradatro.os

import android.app.Application
import android.content.Context
import android.util.Log
import android.widget.Toast
import java.io.File

class DradatroApp : Application() {
    // Installed in attachBaseContext, before onCreate. On an uncaught exception it
    // writes the stack trace to internal storage and shows a Toast.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val trace = Log.getStackTraceString(throwable)
                // writeText overwrites, so only the latest crash is kept, with the version string
                // on its first line.
                File(base.filesDir, "last-crash.txt").writeText("v0.1.4\n" + trace)
            } catch (t: Throwable) { /* never let the crash handler itself crash */ }
            try {
                // Fails on a thread without a Looper; the catch keeps the handler from throwing.
                Toast.makeText(
                    base,
                    "DRADATRO OS error — reopen to view the crash log.",
                    Toast.LENGTH_LONG,
                ).show()
            } catch (t: Throwable) { }
            previous?.uncaughtException(thread, throwable)
        }
    }
}
