/*
 * Renders an AutoCard whose selection mirrors vm.isAutoSelected, and a tap sets vm.selected to
 * AUTO_ID before calling onDone.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable fun LazyItemScope.ServerPickerAutoItem(vm: AppViewModel, lang: String, onDone: () -> Unit) {
    AutoCard(
        selected = vm.isAutoSelected(),
        connected = true,
        lang = lang,
    ) { vm.selected = AppViewModel.AUTO_ID; onDone() }
}
