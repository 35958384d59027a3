/*
 * Stores each typed reqLoc value in the held state through setReqLoc.
 */
package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

internal class ServerPickerReqLocChange(
    private val reqLocState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) = setReqLoc(reqLocState, it)
}
