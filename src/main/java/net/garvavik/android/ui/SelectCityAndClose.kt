/*
 * Callback that first passes city to vm.selectLocationAuto, then calls onDone.
 */
package net.garvavik.android.ui

internal class SelectCityAndClose(
    private val vm: AppViewModel,
    private val city: String,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.selectLocationAuto(city)
        onDone()
    }
}
