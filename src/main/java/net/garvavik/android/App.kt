package net.garvavik.android

import android.app.Application
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import libv2ray.Libv2ray
import net.garvavik.android.core.DiagLog

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before any other init so code run from the steps below can reach App.instance.
        instance = this
        Prefs.init(this)
        DiagLog.init(this)
        DiagLog.log("app start · v2.5.4 (22039)")

        // Record uncaught crashes into diagnostics, then hand them on to the
        // previous handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                // Logging is wrapped in runCatching so a failure here never stops the previous
                // handler from running.
                DiagLog.log("UNCAUGHT on ${thread.name}: $sw")
            }
            // Delegating keeps the platform's normal crash behaviour; with no previous handler the
            // crash is only logged.
            previous?.uncaughtException(thread, throwable)
        }

        // Ensure geoip.dat / geosite.dat exist in filesDir; they are copied
        // out of the APK assets on first run and whenever the marker version
        // changes.
        ensureGeoAssets()

        // Hand the native V2Ray core its on-disk home directory.
        try {
            // A native init failure is logged and swallowed so app start continues.
            Libv2ray.initCoreEnv(filesDir.absolutePath, "")
        } catch (t: Throwable) {
            Log.e("GarvaVik", "initCoreEnv failed", t)
        }
    }

    private fun ensureGeoAssets() {
        val marker = File(filesDir, "geoassets.ver")
        val expected = "22039"
        val geoip = File(filesDir, "geoip.dat")
        val geosite = File(filesDir, "geosite.dat")

        // A zero-length file counts as missing, so a copy cut short at zero bytes is redone even
        // if the marker matches.
        val upToDate = marker.exists() &&
            marker.readText() == expected &&
            geoip.length() > 0 &&
            geosite.length() > 0
        if (upToDate) return

        try {
            copyAsset("geoip.dat", geoip)
            copyAsset("geosite.dat", geosite)
            // Written last, so the marker only matches once both files were copied without
            // throwing.
            marker.writeText(expected)
        } catch (t: Throwable) {
            // Non-fatal; the copy is retried on the next start.
            Log.e("GarvaVik", "geo asset copy failed", t)
        }
    }

    private fun copyAsset(name: String, dest: File) {
        assets.open(name).use { input ->
            FileOutputStream(dest).use { output -> input.copyTo(output) }
        }
    }

    companion object { lateinit var instance: App private set }
}
