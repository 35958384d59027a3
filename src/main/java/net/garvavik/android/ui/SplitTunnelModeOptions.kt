/*
 * Draws the split-tunnel mode picker as a padded column of rows, one per key–label pair. Each row
 * is clickable and passes its own key and the shared mode state to SplitTunnelModeSetter. Its dot
 * shows as selected when mode.value equals that key, so reads of mode tie every row to the current
 * choice.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The 3 split-tunnel modes, each a tappable row with a radio. */
internal class SplitTunnelModeOptions(
    private val lang: String,
    private val mode: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top) {
        // The keys off, exclude and include are matched against mode.value, and tr picks each
        // label by lang.
        listOf(
            "off" to tr(lang, "خاموش — همه اپ‌ها از VPN رد شوند", "Off — all apps use VPN"),
            "exclude" to tr(lang, "همه جز اپ‌های انتخابی", "All apps EXCEPT selected"),
            "include" to tr(lang, "فقط اپ‌های انتخابی", "ONLY selected apps"),
        ).forEach { (key, label) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = SplitTunnelModeSetter(key, mode))
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Selected only when the stored string matches this row's key exactly, so an
                // unknown stored value leaves every dot unselected.
                RadioDot(on = mode.value == key)
                Spacer(Modifier.width(10.dp))
                Text(label, color = textHi, fontSize = 14.sp)
            }
        }
    }
    }
}
