package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

/** The TV-code field's onValueChange: stores the new text. */
internal class TvCodeUpdate(private val tvCode: MutableState<String>) : (String) -> Unit {
    /**
     * Replaces the whole text; no trimming or filtering happens here.
     */
    override fun invoke(s: String) {
        tvCode.value = s
    }
}
