package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

/** The approve button's onClick clears stale results, approves with the typed code,
 *  then wipes the field. */
internal class TvApproveAction(
    private val vm: AppViewModel,
    private val tvCode: MutableState<String>,
) : () -> Unit {
    /**
     * Reads the code before clearing the field, so the typed value (trimmed, upper-cased as the
     * TV shows it) is what gets approved; old results are cleared first.
     */
    override fun invoke() {
        vm.clearApproveResult()
        vm.approveTv(tvCode.value.trim().uppercase())
        tvCode.value = ""
    }
}
