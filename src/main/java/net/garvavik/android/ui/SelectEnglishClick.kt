/*
 * Click handler object that asks vm to select the language code "en".
 */
package net.garvavik.android.ui

/** Language choice: selects English. */
internal class SelectEnglishClick(private val vm: AppViewModel) : Function0<Unit> {
    override fun invoke() {
        return vm.selectLanguage("en")
    }
}
