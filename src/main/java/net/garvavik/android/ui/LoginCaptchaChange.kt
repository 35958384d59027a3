/*
 * Stores each typed captcha value in the held state through LoginScreenHelper.setCaptcha.
 */
package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

internal class LoginCaptchaChange(
    private val captchaState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) = LoginScreenHelper.setCaptcha(captchaState, it)
}
