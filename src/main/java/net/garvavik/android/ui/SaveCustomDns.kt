package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

import net.garvavik.android.Prefs

/** Updates the custom-DNS field as typed and persists the trimmed value. */
internal class SaveCustomDns(private val dns: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // The field keeps raw input so typing isn't disrupted; only storage gets the trimmed
        // value.
        dns.value = it
        Prefs.setCustomDns(it.trim())
    }
}
