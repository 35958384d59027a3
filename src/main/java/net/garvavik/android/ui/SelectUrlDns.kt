package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

import net.garvavik.android.Prefs

/** Fill the custom-DNS field with a resolver URL; tapping it again clears it. */
internal class SelectUrlDns(
    private val url: String,
    private val dns: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Same toggle as presets: a matching trimmed field clears both the field and the stored
        // DNS.
        val next = if (dns.value.trim() == url) "" else url
        dns.value = next
        Prefs.setCustomDns(next)
    }
}
