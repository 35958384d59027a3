/*
 * Callback that selects the captured AccentTheme by passing its id to the view model.
 */
package net.garvavik.android.ui

internal class SelectAccent(
    private val vm: AppViewModel,
    private val th: AccentTheme,
) : () -> Unit {
    override fun invoke() {
        vm.selectAccent(th.id)
    }
}
