/*
 * Stores each typed password value in the held state through setPassword.
 */
package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

internal class LoginPasswordChange(
    private val passwordState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) = setPassword(passwordState, it)
}
