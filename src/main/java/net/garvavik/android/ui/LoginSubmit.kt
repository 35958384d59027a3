/*
 * Submits the login form by reading the username, password and captcha states and passing them to
 * vm.login.
 */
package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

/** Sends the trimmed captcha only when non-blank (`.trim().ifBlank { null }`), then resets it. */
internal class LoginSubmit(
    private val vm: AppViewModel,
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val captchaState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        vm.login(
            getUsername(usernameState),
            getPassword(passwordState),
            LoginScreenHelper.getCaptcha(captchaState).trim().ifBlank { null },
        )
        // Only the captcha is reset here, so the username and password keep their typed values.
        LoginScreenHelper.setCaptcha(captchaState, "")
    }
}
