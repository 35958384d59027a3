/*
 * Boolean callback that writes the new value first to the Compose state adBlock, then to the view
 * model's adBlock.
 */
package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

internal class SetAdBlock(
    private val vm: AppViewModel,
    private val adBlock: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        adBlock.value = it
        vm.adBlock = it
    }
}
