/*
 * Click handler object that asks vm to select the language code "fa".
 */
package net.garvavik.android.ui

/** Language choice: selects Persian. */
internal class SelectPersianClick(private val vm: AppViewModel) : Function0<Unit> {
    override fun invoke() {
        return vm.selectLanguage("fa")
    }
}
