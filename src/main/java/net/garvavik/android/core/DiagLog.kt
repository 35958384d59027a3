package net.garvavik.android.core

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lightweight in-memory + on-disk event log. Mirrors onto logcat.
 */
object DiagLog {
    private const val MAX = 300
    private var file: File? = null

    // Binds the log file and restores any non-blank lines left by the previous process.
    fun init(ctx: Context) {
        file = File(ctx.filesDir, "diag.log")
        runCatching {
            file?.takeIf { it.exists() }?.readLines()
                ?.filter { it.isNotBlank() }?.takeLast(MAX)
        }.getOrNull()?.let { recovered -> synchronized(this) { buf.addAll(recovered) } }
    }

    private val buf = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the synchronized log().
     */
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)

    @Synchronized
    fun log(msg: String) {
        val line = "${fmt.format(Date())}  $msg"
        buf.addLast(line)
        // Keeps at most MAX lines in memory, dropping the oldest first.
        while (buf.size > MAX) buf.removeFirst()
        // Rewrites the whole buffer each time, so the file never holds more than MAX lines and
        // matches memory after a kill.
        runCatching { file?.writeText(buf.joinToString("\n")) }   // survive a kill
        Log.d("EldenDiag", line)
    }
    @Synchronized fun dump(): String = buf.joinToString("\n")
    @Synchronized fun clear() { buf.clear(); runCatching { file?.writeText("") } }
}
