package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

import net.garvavik.android.Prefs

/** Fill the custom-DNS field with a preset; tapping the active preset again clears it. */
internal class SelectPresetDns(
    private val preset: String,
    private val dns: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Comparison trims the field, so a preset with stray spaces still counts as active and
        // toggles off to empty.
        val next = if (dns.value.trim() == preset) "" else preset
        dns.value = next
        // Persist the same value shown, including the empty clear.
        Prefs.setCustomDns(next)
    }
}
