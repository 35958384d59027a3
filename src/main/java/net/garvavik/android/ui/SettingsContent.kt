/*
 * Renders the settings panel as a callable class: two toggle rows bound to MutableState flags, a
 * row that opens the usage chart, a row of accent theme swatches and a closing note. Each row gets
 * a handler object built from vm and the matching state (SetAdBlock, SetIpv6, OpenUsage,
 * SelectAccent). The swatch selection is read from vm.accentTheme on every recomposition rather
 * than kept locally. All labels pass through tr with the Persian text first and the English text
 * second.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** تنظیمات: تبلیغ‌بلاک، IPv6، نمودار مصرف، رنگ‌بندی. */
class SettingsContent(
    private val lang: String,
    private val adBlock: MutableState<Boolean>,
    private val vm: AppViewModel,
    private val ipv6: MutableState<Boolean>,
    private val onOpenUsage: () -> Unit,
) {
  /**
   * As an operator, an instance is drawn by calling it directly, e.g. SettingsContent(...)().
   */
  @Composable
  operator fun invoke() {
    Column(Modifier.padding(6.dp)) {
      // Reading adBlock.value here makes the row recompose whenever that state changes.
      ToggleRow(tr(lang,"مسدودسازی تبلیغ و ردیاب","Block ads & trackers"), adBlock.value, SetAdBlock(vm, adBlock))
      // A one-dp hairline divider separates the rows.
      Box(Modifier.fillMaxWidth().height(1.dp).background(hair))
      ToggleRow(tr(lang,"عبور IPv6 از تونل","Route IPv6 through tunnel"), ipv6.value, SetIpv6(vm, ipv6))
      Box(Modifier.fillMaxWidth().height(1.dp).background(hair))
      Box(Modifier.padding(horizontal = 8.dp, vertical = 0.dp)) {
        NavRow(tr(lang,"نمودار مصرف","Usage chart"), "", OpenUsage(onOpenUsage))
      }
      Box(Modifier.fillMaxWidth().height(1.dp).background(hair))
      // رنگ‌بندی برنامه
      Column(Modifier.padding(14.dp)) {
        Text(tr(lang,"رنگ‌بندی برنامه","App color theme"), fontSize = 14.sp, color = textHi)
        Spacer(Modifier.height(8.dp))
        Row(
          Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalAlignment = Alignment.Top
        ) {
          // Each theme gets a weight-1f column, so widths are equal: four themes on 300dp with
          // 10dp gaps get (300 − 30) / 4 = 67.5dp each.
          ACCENT_THEMES.forEach { t ->
            val sel = vm.accentTheme == t.id
            Column(
              Modifier.weight(1f),
              horizontalAlignment = Alignment.CenterHorizontally
            ) {
              // Clipping comes before the background so the gradient follows the 14dp corners; a
              // selected swatch gets a 2.5dp globe-colored border, others a 1dp hairline.
              Box(
                Modifier
                  .fillMaxWidth()
                  .height(54.dp)
                  .clip(RoundedCornerShape(14.dp))
                  .background(Brush.linearGradient(listOf(t.orb1, t.orb2, t.orb3)))
                  .then(
                    if (sel) Modifier.border(2.5.dp, t.globe, RoundedCornerShape(14.dp))
                    else Modifier.border(1.dp, hair, RoundedCornerShape(14.dp))
                  )
                  .clickable(onClick = SelectAccent(vm, t)),
                contentAlignment = Alignment.Center
              ) {
                // The ring and the check mark are both centered by the parent's contentAlignment,
                // so the check sits inside the ring.
                Box(
                  Modifier.size(26.dp).clip(CircleShape)
                    .border(2.dp, t.globe, CircleShape)
                )
                if (sel) Text("✓", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color.White)
              }
              Spacer(Modifier.height(4.dp))
              // Two lines at 11sp line height cap each label at 22sp tall.
              Text(tr(lang, t.faName, t.enName),
                   fontSize = 9.sp, color = textMid, textAlign = TextAlign.Center,
                   lineHeight = 11.sp, maxLines = 2)
            }
          }
        }
      }
      Text(tr(lang,"تبلیغ‌بلاک و IPv6 بعد از اتصال مجدد اعمال می‌شوند.","Ad-block & IPv6 apply after reconnecting."), fontSize = 11.sp, color = textMid, modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp))
    }
  }
}
