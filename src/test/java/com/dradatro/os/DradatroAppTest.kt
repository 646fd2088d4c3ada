/*
 * Checks under Robolectric that the application's uncaught-exception handler writes the latest
 * crash to last-crash.txt, shows a toast and passes the throwable on to the handler installed
 * before it.
 */
package com.dradatro.os

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DradatroAppTest {
    companion object {
        var handedOn: Throwable? = null
        /**
         * Runs before the application is created, so this recorder is the earlier handler that the
         * app's handler should chain to.
         */
        @JvmStatic @BeforeClass fun previousHandler() =
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
    }

    @Test
    fun latestCrashIsRecordedToastedAndHandedOn() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is DradatroApp)
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("older"))
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("latest"))
        val log = File(app.filesDir, "last-crash.txt").readText()
        assertTrue(log.startsWith("v0.1.4\njava.lang.IllegalStateException: latest\n\tat "))
        // Each crash must replace the file rather than append to it.
        assertTrue("older" !in log)
        assertEquals(
            "DRADATRO OS error — reopen to view the crash log.",
            ShadowToast.getTextOfLatestToast(),
        )
        assertEquals("latest", handedOn?.message)
    }
}
