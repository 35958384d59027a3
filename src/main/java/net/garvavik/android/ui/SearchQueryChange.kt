/*
 * Change handler that writes each new search string into the shared query state.
 */
package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

internal class SearchQueryChange(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        query.value = value
    }
}
