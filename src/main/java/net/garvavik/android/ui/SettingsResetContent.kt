/*
 * Draws the reset section of the settings screen as a top-to-bottom stack: a bold title, a small
 * explanation and a full-width outlined button. The only state it touches is showResetConfirm, and
 * only by handing it to ResetSettingsClick for the button's tap.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The reset-section row: one full-width button that opens the confirm dialog.
internal class SettingsResetContent(
    private val lang: String,
    private val showResetConfirm: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * Runs each time this object is called as a composable, so the layout is rebuilt from lang and
     * the holder on every call.
     */
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title uses the default size in bold, while the text below is 12sp, so the
            // heading stands out.
            Text(
                tr(lang, "بازنشانی تنظیمات", "Reset settings"),
                color = textHi,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(4.dp))
            // Both language versions are passed and lang picks between them. The text lists what
            // the reset covers and says the account stays signed in.
            Text(
                tr(
                    lang,
                    "همهٔ تنظیمات (اتصال خودکار، تبلیغ‌بلاک، DNS، تونل تفکیکی، تم، زبان، اینترنت‌ها، سنجاق‌ها) به پیش‌فرض برمی‌گردند. حسابت خارج نمی‌شود.",
                    "All settings (auto-connect, ad-block, DNS, split tunnel, theme, language, ISPs, pins) return to defaults. You stay logged in."
                ),
                color = textMid,
                fontSize = 12.sp
            )
            // A larger gap than the 4dp one above keeps the button apart from the description.
            Spacer(Modifier.height(12.dp))
            // One shape is reused for clip, border and tvFocusRing so all three follow the same
            // 14dp corners. Clip comes before clickable, so the tap ripple stays inside the
            // rounded shape.
            val rShape = RoundedCornerShape(14.dp)
            // The whole 48dp-high box is the tap target, and a tap only sets showResetConfirm to
            // true (ResetSettingsClick), so the dialog owns the actual reset and this row
            // has no side effect beyond showing it.
            Box(
                modifier = Modifier.fillMaxWidth().height(48.dp)
                    .clip(rShape).border(1.dp, hair, rShape).tvFocusRing(rShape)
                    .clickable(onClick = ResetSettingsClick(showResetConfirm)),
                contentAlignment = Alignment.Center
            ) {
                // The label is centred in the 48dp box by contentAlignment, and the ↺ glyph is
                // part of the string in both languages.
                Text(
                    tr(lang, "↺ بازنشانی به پیش‌فرض", "↺ Reset to defaults"),
                    color = textHi,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
