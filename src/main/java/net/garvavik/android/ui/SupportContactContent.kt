/*
 * Renders a padded support card: a rounded emoji tile beside a bold title and a smaller subtitle,
 * then a button whose label ends with the sid handle. Each visible string goes through tr with
 * lang plus a Persian and an English variant. The button is handed openTg unchanged, so the caller
 * decides what opening does. The class holds no state of its own and reads only its constructor
 * values on each composition, and invoke must be called from a composable context.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SupportContactContent(
    private val lang: String,
    private val sid: String,
    private val openTg: () -> Unit
) {

    @Composable
    operator fun invoke() {
        // sid is used as-is as the button label's suffix, with no prefix or formatting added.
        val supportHandle = sid
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                // The 44dp tile uses the same 12dp rounded shape for clip and border so the tinted
                // fill and outline line up; the fill alpha of 0.16 is lighter than the border's
                // 0.34.
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(accent.copy(alpha = 0.16f))
                        .border(1.dp, accent.copy(alpha = 0.34f), RoundedCornerShape(12.dp)),
                    contentAlignment = androidx.compose.ui.Alignment.Center
                ) {
                    androidx.compose.material3.Text(
                        text = "💬",
                        fontSize = 22.sp
                    )
                }
                androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives this column the row width left after the 44dp tile and 12dp
                // spacer, so long translations wrap within it rather than overflowing.
                androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
                    androidx.compose.material3.Text(
                        text = tr(
                            lang,
                            "ارتباط با پشتیبانی در تلگرام",
                            "Contact support on Telegram"
                        ),
                        color = textHi,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    androidx.compose.material3.Text(
                        text = tr(
                            lang,
                            "برای کمک، سؤال یا تمدید سرویس با پشتیبانی در تماس باش.",
                            "For help, questions or renewals, reach support."
                        ),
                        color = textMid,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(12.dp))
            // The label joins the icon, the translated "Open " (its trailing space separates the
            // handle) and the handle.
            GradientButton(
                "💬 " + tr(
                    lang,
                    "باز کردن ",
                    "Open "
                ) + supportHandle,
                true,
                openTg
            )
        }
    }
}
