/*
 * Renders a settings section where the user picks one of three anti-censorship modes ("auto",
 * "off" or "aggressive") from a row of equal-width tappable boxes. The current choice is read from
 * the caller-owned antiCensor state. A tap writes the chosen key to that state, which makes
 * Compose recompose and move the highlight, and also to vm.antiCensorMode. Labels go through tr
 * with lang, while the stored keys stay fixed English strings.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The inputs are held as constructor properties, so a caller can build the section once and render
 * it from composable code with the invoke operator, as in AntiCensorSettings(lang, state, vm)().
 */
internal class AntiCensorSettings(
    private val lang: String,
    private val antiCensor: MutableState<String>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                tr(lang, "حالت ضدِسانسور", "Anti-censorship"),
                color = textHi, fontWeight = FontWeight.Bold,
            )
            Text(
                tr(
                    lang,
                    "در صورت بروزِ اختلالاتِ شدید، اپ خودکار از پروتکل\u200cهای پیشرفته برای برقراریِ اتصال استفاده می\u200cکند. «شدید» = فعال\u200cسازی از همان ابتدا (ممکن است کمی کندتر باشد).",
                    "On severe disruptions, the app automatically uses advanced protocols to keep you connected. \"Aggressive\" = enable from the start (may be slightly slower).",
                ),
                color = textMid, fontSize = 11.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pair maps a stored mode key to its label, and the list order sets the
                // boxes' left-to-right order.
                val options = listOf(
                    "auto" to tr(lang, "خودکار", "Auto"),
                    "off" to tr(lang, "خاموش", "Off"),
                    "aggressive" to tr(lang, "شدید", "Aggressive"),
                )
                options.forEach { (v, label) ->
                    val sel = antiCensor.value == v
                    Box(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (sel) accent.copy(alpha = 0.18f) else Color.Transparent)
                            .border(1.dp, if (sel) accent else hair, RoundedCornerShape(10.dp))
                            .clickable {
                                // Writing the state causes recomposition, so sel is recomputed and
                                // the tapped box becomes the highlighted one.
                                antiCensor.value = v
                                vm.antiCensorMode = v
                            }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label,
                            color = if (sel) accent else textHi,
                            fontSize = 13.sp,
                            fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}
