/*
 * Builds the proxy-sharing section of settings: a switch bound to vm.shareProxy with an
 * explanation underneath, and only while sharing is on, Host and Port rows that each carry a copy
 * button, followed by setup steps for the other device. Each visible string comes from tr, which
 * receives the Persian and English variants together with lang. The shown values are read from the
 * view model whenever this composable runs.
 */
package net.garvavik.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * ctx is used only to build the CopyToClipboard callbacks for the copy buttons.
 */
@Composable
internal fun SettingsProxyContent(lang: String, vm: AppViewModel, ctx: Context) {
    Column(Modifier.padding(16.dp)) {
        // The switch displays vm.shareProxy and forwards taps to ToggleShareProxy; the details
        // block further down checks the same flag.
        ToggleRow(
            tr(lang, "اشتراک پروکسی (اتصال تلویزیون و …)", "Share proxy (connect a TV, …)"),
            vm.shareProxy,
            ToggleShareProxy(vm),
        )
        // This explanation is shown whether sharing is on or off, in the small mid-tone style used
        // for hints.
        Text(
            text = tr(lang,
                "یک پروکسی بدون رمز روی Wi-Fi باز می‌شود تا دستگاه‌های دیگرِ همین شبکه (تلویزیون، کنسول و …) از تونل تو استفاده کنند. چون خیلی از تلویزیون‌ها رمز پروکسی را پشتیبانی نمی‌کنند، رمزی ندارد — فقط روی شبکهٔ مورد اعتماد خودت روشن کن، و فقط وقتی VPN وصل است کار می‌کند.",
                "Opens a no-auth proxy on your Wi-Fi so other devices on the same network (TV, console, …) use your tunnel. Many TVs can't enter proxy credentials, so there's no password — only turn it on for your own trusted network; it works only while the VPN is connected."),
            color = textMid, fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
        )

        // While sharing is off, the section ends after the explanation and no address or port is
        // looked up.
        if (vm.shareProxy) {
            // Show a dash when no LAN address is known
            val ip = vm.lanIp().ifEmpty { "—" }
            Spacer(Modifier.height(8.dp))
            // Label and value pairs drive identical rows; the port is converted with toString, so
            // a port of 8080 is shown and copied as "8080".
            listOf(
                tr(lang, "آدرس (Host)", "Host") to ip,
                tr(lang, "پورت (Port)", "Port") to vm.sharePort.toString(),
            ).forEach { (label, value) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The fixed 96dp label width lines up the Host and Port values in one column,
                    // and weight(1f) lets the value fill the space before the copy button.
                    Text(label, color = textMid, fontSize = 12.sp, modifier = Modifier.width(96.dp))
                    Text(value, color = textHi, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // The copy button receives the row's own value, so the Host row copies the
                    // address (or the dash) and the Port row the port as text.
                    TextButton(onClick = CopyToClipboard(ctx, value)) { TextButtonLabel(lang) }
                }
            }
            // These steps come after the Host and Port rows because they tell the user to enter
            // exactly those values on the other device.
            Text(
                text = tr(lang,
                    "روی تلویزیون: تنظیمات Wi-Fi → پروکسی دستی → فقط همین Host و Port را وارد کن (بدون نام‌کاربری/رمز). بعد از تغییر، یک‌بار قطع و دوباره وصل شو.",
                    "On the TV: Wi-Fi settings → Manual proxy → enter just this Host and Port (no username/password). Reconnect once after changing."),
                color = textMid, fontSize = 11.sp,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            )
        }
    }
}
