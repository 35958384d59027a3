/*
 * Lays out the ISP-choice section as one padded column: a bold title, a small explanatory line,
 * then a wrapping row of ISP chips. Each label passes tr the Persian and English strings along
 * with lang, and IspChips gets the same lang and vm.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * FlowRow is an experimental layout API, so this opt-in is required to use it here.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun IspSettingsContent(lang: String, vm: AppViewModel) {
    Column(Modifier.padding(16.dp)) {
        Text(
            tr(lang, "اینترنت من", "My internet (ISP)"),
            color = textHi,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            tr(lang,
                "اینترنت\u200cهایی که استفاده می\u200cکنی را انتخاب کن؛ سرورهای مناسبِ همان اینترنت اول پیشنهاد می\u200cشوند.",
                "Pick the ISPs you use; servers tuned for them are suggested first.",
            ),
            color = textMid,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(10.dp))
        // FlowRow wraps chips onto new lines when they overflow the width, keeping 6 dp gaps
        // between them.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { IspChips(lang, vm) }
    }
}
