/*
 * Invoking it stores idx in the shared MutableState, so it serves as a () -> Unit callback.
 */
package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

internal class PlanGroupSelect(
    val idx: Int,
    val planGroupState: MutableState<Int>
) : Function0<Unit> {

    override fun invoke() {
        planGroupState.value = idx
    }
}
