/*
 * Fills a lazy list with one row per entry in shown: the app's label and package name beside a
 * switch, then a thin divider. The selection is the shared selected state, a set of package names.
 * Each switch's on state is read from that set during composition. Both a row click and the switch
 * pass their change to toggle objects built around that same state.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * محتوای LazyColumn لیست برنامه‌ها در صفحهٔ تونل جداگانه — هر ردیف نام و پکیج برنامه
 * به‌همراه سوییچ انتخاب و یک خط جداکننده.
 */
internal class SplitTunnelList(
    private val shown: List<AppEntry>,
    private val selected: MutableState<Set<String>>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val list = shown; val sel = selected
        // The key selector ties each row's remembered state to its key rather than to its position
        // in the list.
        lazyColumn.items(
            list,
            key = PackageKeySelector,
        ) { ap ->
            Row(Modifier.fillMaxWidth()
                .clickable(onClick = remember(sel, ap) { ToggleAppOnClick(ap, sel) })
                .padding(horizontal = 0.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the text column the width left over after the switch, so long
                // names are clipped to one line instead of pushing the switch out.
                Column(Modifier.weight(1f)) {
                    Text(ap.label, color = textHi, fontSize = 14.sp, maxLines = 1)
                    Text(ap.pkg, color = textMid, fontSize = 10.sp, maxLines = 1)
                }
                val isSel = sel.value.contains(ap.pkg)
                Switch(checked = isSel,
                    onCheckedChange = remember(sel, ap) { ToggleAppOnCheckedChange(ap, sel) },
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White,
                        checkedTrackColor = accent, uncheckedTrackColor = surface1))
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(hair.copy(alpha = 0.5f)))
        }
    }
}
