/*
 * Draws the diagnostics screen as one scrolling column of three cards: a connection health run,
 * the IP leak and download speed tests, and the event log with a report to support. The view model
 * does the work. The screen starts runs through runHealth, runLeakTest, runSpeedTest and
 * sendSupportLog, and reads back their busy flags and results on each composition. Only the log
 * text and the support note are held locally. The log text is a snapshot of DiagLog, read again
 * only on Refresh or Clear. A health run queued before the screen opened is taken once, on entry.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.garvavik.android.core.ConnState
import net.garvavik.android.core.ConnStatus
import net.garvavik.android.core.DiagLog

/** Shown name of a Diagnostics.run row; an unknown key is shown as it is. */
private fun diagLabel(lang: String, key: String): String = when (key) {
    "panel" -> tr(lang, "پنل", "Panel")
    "internet" -> tr(lang, "اینترنت", "Internet")
    "dns" -> "DNS"
    "ipv6" -> "IPv6"
    "version" -> tr(lang, "نسخه", "Version")
    "clock" -> tr(lang, "ساعت دستگاه", "Device clock")
    "tunnel" -> tr(lang, "تونل", "Tunnel")
    "conflict" -> tr(lang, "تداخل VPN", "VPN conflict")
    "socks" -> "SOCKS"
    "http" -> "HTTP"
    "latency" -> tr(lang, "تأخیر", "Latency")
    "ipleak" -> tr(lang, "نشت IP", "IP leak")
    else -> key
}

/** Connection health, leak and speed tests, and the diagnostic log with sending it to support. */
@Composable
fun DiagnosticsScreen(vm: AppViewModel, conn: ConnState, onBack: () -> Unit) {
    val lang = vm.language
    // Worked out again on each composition and passed to runHealth, so each run is told whether
    // the tunnel is up at the moment it starts.
    val connected = conn.status == ConnStatus.CONNECTED
    // remember keeps this first snapshot across recompositions, so lines DiagLog gains later do
    // not appear until Refresh or Clear reads it again.
    var log by remember { mutableStateOf(DiagLog.dump()) }
    // Lives only while the screen is in composition. Leaving and coming back starts with an empty
    // note.
    var note by remember { mutableStateOf("") }
    // Opened from the health-check button: the run starts at once, and only once.
    LaunchedEffect(Unit) { if (vm.consumePendingHealthRun()) vm.runHealth(connected, conn.exitIp) }

    Column(Modifier.fillMaxSize().background(ink).verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = onBack) { BackButtonContent(lang)(this) }
        ScreenTitle(tr(lang, "عیب‌یابی", "Diagnostics"))
        Spacer(Modifier.height(12.dp))

        // ── health ──
        SurfaceCard(padding = PaddingValues(16.dp)) {
            // Disabled while healthBusy, so this button can't start a second run on top of one in
            // progress.
            GradientButton(
                text = tr(lang, "بررسی سلامت اتصال", "Check connection health"),
                enabled = !vm.healthBusy,
                onClick = { vm.runHealth(connected, conn.exitIp) },
            )
            if (vm.healthBusy) {
                CircularProgressIndicator(Modifier.padding(top = 12.dp).size(22.dp), color = accent, strokeWidth = 2.dp)
            }
            // Null before any run, so no rows show. After a run there is one row per result, in
            // the order the view model gives them.
            vm.healthResults?.forEach { r ->
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // r.ok picks both the mark and its colour, so a passed check is a green tick
                    // and a failed one a red cross.
                    Text(if (r.ok) "✓" else "✗", color = if (r.ok) Ok else Danger, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    // weight(1f) takes the spare width, which pushes the detail text to the row's
                    // far end.
                    Text(diagLabel(lang, r.key), color = textHi, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Text(r.detail, color = textMid, fontSize = 12.sp)
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // ── leak and speed ──
        SurfaceCard(padding = PaddingValues(16.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The current exit IP from conn is handed to the test. The button stays disabled
                // while leakTesting.
                TextButton(onClick = { vm.runLeakTest(conn.exitIp) }, enabled = !vm.leakTesting) {
                    Text(tr(lang, "تست نشت IP", "IP leak test"), color = accent)
                }
                // Only these three verdicts show text. Null or any other value leaves the space
                // beside the button empty.
                when (vm.leakVerdict) {
                    "protected" -> Text(tr(lang, "محافظت‌شده", "Protected"), color = Ok, fontSize = 13.sp)
                    "leak" -> Text(tr(lang, "نشت!", "Leak!"), color = Danger, fontSize = 13.sp)
                    "unknown" -> Text(tr(lang, "نامشخص", "Inconclusive"), color = textMid, fontSize = 13.sp)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { vm.runSpeedTest() }, enabled = !vm.speedTesting) {
                    Text(tr(lang, "تست سرعت دانلود", "Download speed test"), color = accent)
                }
                if (vm.speedTesting) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = accent, strokeWidth = 2.dp)
                }
                // Shows one decimal, for example 12.345 becomes "12.3 Mbps". A null value hides
                // the text.
                vm.speedMbps?.let { Text("%.1f Mbps".format(it), color = textHi, fontSize = 13.sp) }
            }
        }
        Spacer(Modifier.height(12.dp))

        // ── log ──
        SurfaceCard(padding = PaddingValues(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr(lang, "گزارش رویدادها", "Event log"),
                    color = textHi,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { log = DiagLog.dump() }) { Text(tr(lang, "تازه‌سازی", "Refresh"), color = accent) }
                // Clearing and then reading the dump again keeps the shown text in step with the
                // emptied log, which then shows the placeholder below.
                TextButton(onClick = { DiagLog.clear(); log = DiagLog.dump() }) {
                    Text(tr(lang, "پاک کردن", "Clear"), color = Danger)
                }
            }
            // An empty dump shows a placeholder instead of a blank box.
            Text(
                log.ifEmpty { tr(lang, "گزارشی نیست.", "The log is empty.") },
                color = textMid,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(ink2).padding(8.dp),
            )
            Spacer(Modifier.height(10.dp))
            BrandField(note, { note = it }, tr(lang, "توضیح مشکل (اختیاری)", "Describe the problem (optional)"), false, singleLine = false)
            Spacer(Modifier.height(8.dp))
            // The log is read again at send time, so lines written since the screen opened go too.
            GradientButton(
                text = tr(lang, "ارسال گزارش به پشتیبانی", "Send log to support"),
                enabled = !vm.supportBusy,
                onClick = { vm.sendSupportLog(note, DiagLog.dump()) },
            )
            // Null means nothing has been sent yet and shows nothing. "ok" is success. Any other
            // string is taken as an error and passed through friendlyError.
            when (val r = vm.supportResult) {
                null -> {}
                "ok" -> Text(tr(lang, "گزارش ارسال شد.", "Log sent."), color = Ok, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                else -> Text(friendlyError(r), color = Danger, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }
    }
}
