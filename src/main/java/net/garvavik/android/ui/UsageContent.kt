/*
 * Draws a daily-usage card with a title, then exactly one of four bodies, checked in order: a
 * spinner, an error with a retry button, an empty-state message, or one bar row per day. Each
 * bar's length is that day's upload plus download total, divided by maxDay and clamped to the 0 to
 * 1 range. The list and maxDay are fixed when the object is built, but vm's loading and error
 * flags are read on each invoke.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.garvavik.android.data.UsagePoint

/**
 * Because it implements a composable function type, an instance can be passed wherever a
 * composable lambda is expected, and calling it renders the card.
 */
internal class UsageContent(
    private val lang: String,
    private val vm: AppViewModel,
    private val points: List<UsagePoint>,
    private val maxDay: Long,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
      Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        Text(
            tr(lang, "مصرف روزانه", "Daily usage"),
            color = textHi,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(14.dp))
        // The spinner replaces the body only while nothing is loaded yet, so a reload over
        // existing points keeps the bars visible. The error check comes before the empty check, so
        // a failed load with no data shows the retry option instead of "no usage".
        if (vm.usageLoading && points.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    Modifier.size(22.dp),
                    color = accent,
                    strokeWidth = 2.dp
                )
            }
        } else if (vm.usageError) {
            Column(
                Modifier.fillMaxWidth().padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    tr(
                        lang,
                        "دریافت مصرف ناموفق بود.",
                        "Couldn’t load usage."
                    ),
                    color = Danger,
                    fontSize = 13.sp
                )
                Text(
                    tr(
                        lang,
                        "پنل را به آخرین نسخه به‌روزرسانی کن.",
                        "Update the panel to the latest version."
                    ),
                    color = textMid,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
                Spacer(Modifier.height(8.dp))
                // Retry only delegates to vm.loadUsage(); which branch appears next depends on the
                // flags and points read at a later invoke.
                TextButton(onClick = { vm.loadUsage() }) {
                    Text(tr(lang, "تلاش دوباره", "Try again"), color = accent)
                }
            }
        } else if (points.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                Text(
                    tr(lang, "هنوز مصرفی ثبت نشده.", "No usage recorded yet."),
                    color = textMid,
                    fontSize = 13.sp
                )
            }
        } else {
            // Keeps the final 14 entries in list order, or all of them if there are fewer, so 20
            // points render entries 7 through 20. Example: up 300 and down 700 give a total of
            // 1000, and with maxDay 4000 the fraction is 0.25, so the fill covers a quarter of the
            // track. Any total above maxDay is clamped to a full bar.
            points.takeLast(14).forEach { p ->
                val total = p.bytesUp + p.bytesDown
                // Bar fill relative to the largest daily total
                val frac = (total.toFloat() / maxDay).coerceIn(0f, 1f)
                Column(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // Only the last five characters of the day string are shown, in a fixed
                        // 48dp column so all the tracks start at the same x position.
                        Text(p.day.takeLast(5), color = textMid, fontSize = 11.sp, modifier = Modifier.width(48.dp))
                        // weight(1f) gives the track whatever width the 48dp label, 8dp spacer and
                        // 72dp value leave over. The inner fill takes frac of that width, and the
                        // 7dp radius, half the 14dp height, rounds both ends.
                        Box(Modifier.weight(1f).height(14.dp).clip(RoundedCornerShape(7.dp)).background(ink2)) {
                            Box(
                                Modifier
                                    .fillMaxHeight()
                                    .fillMaxWidth(frac)
                                    .clip(RoundedCornerShape(7.dp))
                                    .background(Brush.horizontalGradient(listOf(accent, BrandBlue)))
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // Shows the same total that set the bar length, end-aligned in a fixed
                        // 72dp column so the numbers line up on the right.
                        Text(fmtBytes(total), color = textHi, fontSize = 11.sp, modifier = Modifier.width(72.dp), textAlign = TextAlign.End)
                    }
                }
            }
        }
      }
    }
}
