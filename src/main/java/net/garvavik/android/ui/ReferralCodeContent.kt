/*
 * Shows a referral code in a padded column: a bold heading, a small hint line, the code in a
 * highlighted box, and a button that copies it. The copy step uses the passed Context for both the
 * clipboard service and the confirmation toast, so the caller must supply a Context that can reach
 * system services and show a Toast.
 */
package net.garvavik.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ReferralCodeContent(lang: String, refCode: String, rctx: Context) {
    Column(Modifier.padding(16.dp)) {
        Text(
            tr(lang, "کد معرف تو", "Your referral code"),
            color = textHi,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(4.dp))
        Text(
            tr(lang,
                "این کد را به دوستانت بده؛ موقع خرید واردش کنند تا به حسابت اعتبار اضافه شود.",
                "Share this code; when friends enter it at checkout you earn credit."),
            color = textMid, fontSize = 12.sp
        )
        Spacer(Modifier.height(12.dp))
        // Clip and border use the same 12dp shape so the faint white fill and the outline line up;
        // padding comes last, so it sits inside the border.
        Box(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.06f))
                .border(1.dp, hair, RoundedCornerShape(12.dp))
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            // An empty refCode still draws the box, just with no visible text.
            Text(refCode, color = accent, fontSize = 24.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        }
        Spacer(Modifier.height(12.dp))
        GradientButton(tr(lang, "کپی کد", "Copy code"), true) {
            // The as cast throws if the service lookup returns null or another type, so the click
            // would crash rather than skip copying.
            val cm = rctx.getSystemService(Context.CLIPBOARD_SERVICE)
                as ClipboardManager
            // "referral" is only the clip's label; the copied content is refCode as is, replacing
            // the current primary clip.
            cm.setPrimaryClip(ClipData.newPlainText("referral", refCode))
            Toast.makeText(rctx, tr(lang, "کد کپی شد", "Code copied"), Toast.LENGTH_SHORT).show()
        }
    }
}
