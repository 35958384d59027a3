/*
 * Renders a bilingual Compose card that tells the user to enable Always-on VPN and the
 * block-without-VPN option, with a button that opens the system VPN settings. Each text is passed
 * to tr with lang, the Persian string first and the English second. ctx is handed to the button's
 * click handler. The layout is built as a lambda and drawn only when invoke runs inside a
 * composition.
 */
package net.garvavik.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** VPN‑همیشه‌روشن و مسدودسازی اتصال */
internal class AlwaysOnVpnContent(
    private val lang: String,
    private val ctx: Context,
) {
    /**
     * The lambda captures lang and ctx when the object is built, so a new language or Context
     * needs a new instance.
     */
    private val content: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(tr(lang, "Always-on و Kill-switch", "Always-on & Kill-switch"), color = textHi, fontWeight = FontWeight.Bold)
            // The smaller 6.dp gap keeps the title next to its explanation, and the 12.dp gap
            // below sets the button apart.
            Spacer(Modifier.height(6.dp))
            Text(
                tr(lang,
                    "برای اینکه اگر تونل قطع شد ترافیک بدون VPN خارج نشود، در تنظیمات سیستم اندروید «VPN همیشه\u200cروشن» و «مسدودسازی اتصال بدون VPN» را برای GarvaVik فعال کن.",
                    "Enable 'Always-on VPN' and 'Block connections without VPN' for GarvaVik in Android system settings, so traffic never leaks if the tunnel drops.",
                ),
                color = textMid, fontSize = 12.sp,
            )
            Spacer(Modifier.height(12.dp))
            // The true argument is passed through to GradientButton unchanged. The click handler
            // receives ctx, so the settings screen opens from the caller's Context.
            GradientButton(tr(lang, "باز کردن تنظیمات VPN سیستم", "Open system VPN settings"), true,
                OpenVpnSettings(ctx))
        }
    }

    /** Draws the card in the caller's composition. */
    @Composable
    operator fun invoke() = content()
}
