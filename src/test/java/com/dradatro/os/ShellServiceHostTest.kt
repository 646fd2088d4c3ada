/*
 * Exercises ShellService through its AIDL interface, bound from ShellServiceHost under
 * Robolectric: command output, file writes, a background stage script with its status and log, and
 * process shutdown.
 */
package com.dradatro.os

import android.content.Intent
import android.os.Process
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class ShellServiceHostTest {
    private val shell = IShellService.Stub.asInterface(
        Robolectric.buildService(ShellServiceHost::class.java).create().get().onBind(Intent()),
    )
    private val dir = Files.createTempDirectory("shell").toFile()

    @Test
    fun exec() {
        assertEquals("out\nerr\n", shell.exec("echo out; echo err >&2"))
        assertEquals("\n[exit code: 3]", shell.exec("exit 3"))
        val long = shell.exec("seq 60000; exit 1")
        // seq prints about 349,000 characters, and the result should keep only the last 200,000 of
        // them. It then adds the 19-character "\n[output truncated]" note in place of the exit
        // code.
        assertEquals(200_000 + 19, long.length)
        assertTrue(long.endsWith("\n59999\n60000\n\n[output truncated]"))
    }

    @Test
    fun pushFile() {
        val file = File(dir, "a/b/f")
        assertEquals(3, shell.pushFile(file.path, "old".toByteArray(), true))
        // true replaces the file and false appends to it, and each call returns the byte count.
        // The missing a/b directories are created by the first call.
        assertEquals(2, shell.pushFile(file.path, "ab".toByteArray(), true))
        assertEquals(1, shell.pushFile(file.path, "c".toByteArray(), false))
        assertEquals("abc", file.readText())
        // A path below a regular file cannot be written, which gives -1.
        assertEquals(-1, shell.pushFile("${file.path}/x", "c".toByteArray(), true))
    }

    @Test
    fun stageRunner() {
        val script = File(dir, "stage.sh")
        script.writeText("echo one; echo two; sleep 1; exit 3\n")
        assertEquals("stage launched: $script", shell.runStage(script.path))
        assertEquals(-1, shell.stageStatus())
        // Polls up to 100 times at 50 ms, about 5 seconds, while -1 still marks a running stage.
        for (i in 1..100) if (shell.stageStatus() == -1) Thread.sleep(50)
        assertEquals(3, shell.stageStatus())
        assertEquals("one\ntwo\n", shell.tailLog(100))
        // Six characters cut into "one", and the expected result drops that partial line.
        assertEquals("two\n", shell.tailLog(6))
    }

    @Test
    fun destroyEndsTheProcess() {
        shell.destroy()
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
