package com.dradatro.os

import java.io.File
import java.io.FileOutputStream

/**
 * Runs shell commands, file writes and background scripts on behalf of the app
 * through the IShellService interface.
 */
class ShellService : IShellService.Stub() {

    override fun exec(command: String): String = try {
        val process = ProcessBuilder("sh", "-c", command)
            .redirectErrorStream(true)
            .start()
        // Reading all output before waitFor keeps a full pipe from blocking the child.
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        val code = process.waitFor()
        // Truncated output keeps the last 200,000 chars and omits the exit-code note.
        if (output.length > 200_000) output.takeLast(200_000) + "\n[output truncated]"
        else output + if (code != 0) "\n[exit code: $code]" else ""
    } catch (t: Throwable) {
        "ERROR: ${t.message}"
    }

    override fun pushFile(path: String, chunk: ByteArray, truncate: Boolean): Int = try {
        val file = File(path)
        file.parentFile?.mkdirs()
        // Appends unless truncate is set, so the first chunk should pass true to replace an old
        // file.
        FileOutputStream(file, !truncate).use { it.write(chunk) }
        chunk.size
    } catch (t: Throwable) {
        -1
    }

    override fun destroy() {
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    // ---- Background stage runner -------------------------------------------
    // Launch the script in the background (output to a log, exit code to a
    // status file) and return immediately; callers poll tailLog()/stageStatus().

    private val dradatroDir = "/data/local/tmp/dradatro"
    private val logDir get() = "$dradatroDir/log"

    override fun runStage(scriptPath: String): String = try {
        File(logDir).mkdirs()
        // Removing the old status makes stageStatus return -1 until this run exits.
        File("$logDir/status").delete()
        // The script path arrives as $1 rather than being spliced into the command text.
        val bg = "( sh \"\$1\" > $logDir/current.log 2>&1 ; echo \$? > " +
            "$logDir/status ) &"
        ProcessBuilder("sh", "-c", bg, "sh", scriptPath).start().waitFor() // returns once backgrounded
        "stage launched: $scriptPath"
    } catch (t: Throwable) {
        "ERROR: ${t.message}"
    }

    override fun tailLog(bytes: Int): String = try {
        val f = File("$logDir/current.log")
        if (!f.exists()) {
            "[no log yet]"
        } else {
            val data = f.readBytes()
            if (data.size > bytes) {
                // A cut may split a UTF-8 sequence. With no newline present, the whole tail is
                // kept.
                String(data, data.size - bytes, bytes, Charsets.UTF_8)
                    .substringAfter('\n') // drop a likely-partial first line
            } else {
                data.toString(Charsets.UTF_8)
            }
        }
    } catch (t: Throwable) {
        "[tail error: ${t.message}]"
    }

    override fun stageStatus(): Int = try {
        val f = File("$logDir/status")
        // -1 means still running or unparsable; -2 means the read failed.
        if (f.exists()) f.readText().trim().toIntOrNull() ?: -1 else -1
    } catch (t: Throwable) {
        -2
    }
}
