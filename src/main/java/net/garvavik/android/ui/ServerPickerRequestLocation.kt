/*
 * Passes the reqLoc text to vm.requestLocation as is, even when blank, then empties the field.
 */
package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

internal class ServerPickerRequestLocation(
    private val vm: AppViewModel,
    private val reqLocState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        vm.requestLocation(getReqLoc(reqLocState)); setReqLoc(reqLocState, "")
    }
}
