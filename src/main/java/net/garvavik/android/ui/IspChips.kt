/*
 * Renders one chip per ISPS entry, labelled per lang, selected while vm.myIsps holds its id;
 * tapping toggles it.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import net.garvavik.android.data.ISPS

@Composable
internal fun RowScope.IspChips(lang: String, vm: AppViewModel) {
    ISPS.forEach { isp ->
        LangChip(tr(lang, isp.fa, isp.en), vm.myIsps.contains(isp.id), IspToggle(vm, isp))
    }
}
