/*
 * Starts TV pairing on the view model whenever it is invoked.
 */
package net.garvavik.android.ui

internal class LoginTvPairing(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() = vm.startTvPairing()
}
