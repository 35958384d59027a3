/*
 * Stores each typed username value in the held state through setUsername.
 */
package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

internal class LoginUsernameChange(
    private val usernameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) = setUsername(usernameState, it)
}
