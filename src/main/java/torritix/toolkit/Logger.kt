/*
 * Appends timestamped tag-and-message lines to error.log in the app's files directory, and can
 * read or delete that file; every file error is silently swallowed.
 */
package torritix.toolkit

import core.AppContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 简单日志服务，写入 files/error.log */
object Logger {
    private val logFile by lazy { File(AppContext.context.filesDir, "error.log") }
    private val fmt = SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.US)

    /**
     * Synchronized so concurrent lines don't interleave, which also guards the shared
     * SimpleDateFormat, a class that is not thread-safe.
     */
    @Synchronized
    fun log(tag: String, msg: String) {
        try {
            val line = "[${fmt.format(Date())}] $tag: $msg\n"
            logFile.appendText(line)
        } catch (_: Throwable) {}
    }

    fun log(tag: String, e: Throwable) {
        log(tag, e.stackTraceToString().take(4000))
    }

    fun read(): String = try { if (logFile.exists()) logFile.readText() else "" } catch (_: Throwable) { "" }

    fun clear() { try { logFile.delete() } catch (_: Throwable) {} }
}
