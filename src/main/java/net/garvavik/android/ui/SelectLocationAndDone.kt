/*
 * A click action that asks vm to auto-select loc and then calls onDone, in that order.
 */
package net.garvavik.android.ui

class SelectLocationAndDone(private val vm: AppViewModel, private val loc: String, private val onDone: () -> Unit) : Function0<Unit> {
    override fun invoke() { vm.selectLocationAuto(loc); onDone() }
}
