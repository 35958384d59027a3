package net.garvavik.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Hint text for the custom-DNS field. */
@Composable
internal fun CustomDnsHint(lang: String) {
    // Examples show both accepted forms: a plain IP address or an https resolver URL.
    Text(tr(lang, "سفارشی: 10.10.10.10 یا https://…", "Custom: 10.10.10.10 or https://…"))
}
