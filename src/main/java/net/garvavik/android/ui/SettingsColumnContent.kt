/*
 * Builds the body of the settings card as one Compose column, with the constructor supplying the
 * current language, the split mode, the navigation callbacks, the shared dns state and the view
 * model. The dns MutableState is shared by the IP preset chips, the DoH chips and the text field.
 * Each chip is highlighted by comparing its own value with the trimmed dns text, so whatever the
 * field holds decides the highlight. Navigation and language changes are handed to small click
 * classes built around the callbacks or vm. Nothing here keeps its own state.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Settings card body: split tunneling, custom DNS editor with presets, support,
// connection health check, diagnostics and language toggle.
internal class SettingsColumnContent(
    private val lang: String,
    private val splitMode: String,
    private val onOpenSplit: () -> Unit,
    private val dns: MutableState<String>,
    private val onOpenTickets: () -> Unit,
    private val onOpenDiagnostics: () -> Unit,
    private val vm: AppViewModel,
) {
    @Composable operator fun invoke() {
        Column(Modifier.padding(16.dp)) {
            // Only the exact strings "include" and "exclude" get their own summary. Any other
            // splitMode, including an empty or unknown one, falls through to the "Off (all apps)"
            // text, so "include" shows "Only selected apps" in English.
            val splitSum =
                when (splitMode) {
                    "include" -> tr(lang, "فقط اپ‌های انتخابی", "Only selected apps")
                    "exclude" -> tr(lang, "همه جز اپ‌های انتخابی", "All but selected")
                    else -> tr(lang, "خاموش (همه اپ‌ها)", "Off (all apps)")
                }
            // The summary sits under the title, and the click class is given only onOpenSplit.
            NavRow(tr(lang, "تونل تفکیکی (انتخاب اپ‌ها)", "Split tunneling (per-app)"), splitSum, OnOpenSplitClick(onOpenSplit))
            // A 1 dp hairline in the hair colour separates sections; the same divider is repeated
            // below.
            Box(Modifier.fillMaxWidth().height(1.dp).background(hair))
            Spacer(Modifier.height(12.dp))
            Text(
                tr(lang, "DNS سفارشی (IP یا لینک DoH؛ خالی = پیش‌فرض)", "Custom DNS (IP or DoH URL; empty = default)"),
                color = textMid,
                fontSize = 12.sp,
            )
            Row(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (d in listOf("1.1.1.1", "8.8.8.8", "8.8.4.4")) LangChip(d, dns.value.trim() == d, SelectPresetDns(d, dns))
            }
            Text(
                tr(lang, "DNS امن (رمزگذاری‌شده با DoH):", "Encrypted DNS (DoH):"),
                modifier = Modifier.padding(top = 10.dp),
                color = textMid,
                fontSize = 11.sp,
            )
            Row(
                Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for ((name, url) in listOf(
                    "Cloudflare" to "https://cloudflare-dns.com/dns-query",
                    "Google" to "https://dns.google/dns-query",
                    "Quad9" to "https://dns.quad9.net/dns-query",
                )) {
                    LangChip("🔒 " + name, dns.value.trim() == url, SelectUrlDns(url, dns))
                }
            }
            // The field shows dns.value untrimmed, so spaces the user types stay visible even
            // though chip matching ignores them.
            OutlinedTextField(
                value = dns.value,
                onValueChange = SaveCustomDns(dns),
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                placeholder = { OutlinedTextFieldLabel(lang) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textHi,
                        unfocusedTextColor = textHi,
                        cursorColor = accent,
                        focusedBorderColor = accent,
                        unfocusedBorderColor = hair,
                    ),
            )
            // Editing the DNS field (saved as typed) does not touch a live tunnel; the value is read
            // at the next connect, which is why the reconnect hint sits directly under the field.
            Text(
                tr(lang, "بعد از تغییر، یک‌بار قطع و دوباره وصل شو.", "Reconnect for changes to take effect."),
                modifier = Modifier.padding(top = 4.dp),
                color = textMid,
                fontSize = 11.sp,
            )

            Spacer(Modifier.height(12.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(hair))
            // The empty string gives this row no summary line.
            NavRow(tr(lang, "پشتیبانی و تیکت‌ها", "Support & tickets"), "", OpenTicketsClick(onOpenTickets))
            Box(Modifier.fillMaxWidth().height(1.dp).background(hair))
            // The vertical padding here takes the place of the 12 dp spacers used around the other
            // rows.
            Box(Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.TopStart) {
                // The button is always enabled; it asks Diagnostics to run the health check as it
                // opens.
                GradientButton(tr(lang, "🩺 بررسی سلامت اتصال", "🩺 Connection health check"), true, OpenDiagnosticsWithHealth(vm, onOpenDiagnostics))
            }

            Box(Modifier.fillMaxWidth().height(1.dp).background(hair))
            // This row opens the same Diagnostics callback as the health button above. Its click
            // class gets only the callback and not vm.
            NavRow(tr(lang, "تشخیص و لاگ اتصال", "Diagnostics & logs"), "", OpenDiagnosticsClick(onOpenDiagnostics))
            Box(Modifier.fillMaxWidth().height(1.dp).background(hair))
            Row(
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the label take the leftover width, which pushes both chips to
                // the end of the row.
                Text(tr(lang, "زبان", "Language"), modifier = Modifier.weight(1f), color = textHi, fontSize = 14.sp)
                // Selection is decided from lang as passed in, so a chip only shows as active
                // after selectLanguage leads to a recomposition with the new value.
                LangChip("فا", lang == "fa", SelectPersianClick(vm))
                Spacer(Modifier.width(8.dp))
                // Only "fa" and "en" mark a chip active, so any other lang value leaves both chips
                // unselected.
                LangChip("EN", lang == "en", SelectEnglishClick(vm))
            }
        }
    }
}
