package net.garvavik.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Theme state.
 *  - dark flag + named accent colour.
 *  - a CUSTOM accent (a hex colour) is kept in [customAccent] and marks
 *    [accentId] as "__custom".
 */
object ThemeState {
    var dark by mutableStateOf(true)
    var accentId by mutableStateOf("violet")
    /** Non-null when a custom hex accent is active. */
    var customAccent by mutableStateOf<AccentTheme?>(null)

    /** Always switches to dark; the argument is not used. */
    fun apply(theme: String) { dark = true }

    /** Switch to a NAMED palette accent (clears any custom hex). */
    fun applyAccent(id: String) {
        // Cleared first so a named accent always wins over a previously applied custom hex; both
        // are Compose state, so readers see the change on the next recomposition.
        customAccent = null
        accentId = id
    }

    /** Apply a custom hex accent. No-op if the hex can't be parsed. */
    fun applyHexAccent(hex: String) {
        // An unparseable hex returns before either field is touched, so the current accent stays
        // as it was.
        val t = accentFromHex(hex) ?: return
        customAccent = t
        // Set only after customAccent is non-null, so "__custom" never appears without a colour to
        // go with it.
        accentId = "__custom"
    }
}
