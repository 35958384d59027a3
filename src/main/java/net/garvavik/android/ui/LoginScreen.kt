/*
 * Renders the sign-in form and, on a TV, a phone-pairing section. Three text states hold the
 * username, password and captcha answer. Their values are read through the accessor functions and
 * LoginScreenHelper, and they are edited through the Login*Change handlers. All three states are
 * handed to LoginSubmit behind the Sign in button. Busy, error, captcha and pairing state come
 * from the view model, so the screen redraws as those properties change. LocalTv, set by TvFrame,
 * decides whether the pairing effects run and whether the pairing section is drawn.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Accessors of the Login fields' state holders; LoginSubmit and the change handlers read and write
// the fields only through these.
internal fun getUsername(state: MutableState<String>): String = state.value
internal fun setUsername(state: MutableState<String>, v: String) { state.value = v }
internal fun getPassword(state: MutableState<String>): String = state.value
internal fun setPassword(state: MutableState<String>, v: String) { state.value = v }

/** The captcha field's accessors. */
internal object LoginScreenHelper {
    fun getCaptcha(state: MutableState<String>): String = state.value
    fun setCaptcha(state: MutableState<String>, v: String) { state.value = v }
}

/**
 * Sign-in: username and password, the captcha while the view model holds one, and on a TV the
 * pairing code that a phone approves (Settings → Connect a TV).
 */
@Composable
fun LoginScreen(vm: AppViewModel) {
    val lang = vm.language
    val tv = LocalTv.current
    // Only the username uses rememberSaveable, so it survives activity recreation; the password
    // and captcha answer use plain remember and come back empty after one.
    val usernameState = rememberSaveable { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    val captchaState = remember { mutableStateOf("") }

    // Both effects are keyed on Unit, so pairing starts once each time Login enters composition on
    // a TV, not on every recomposition.
    if (tv) {
        // Pairing starts as the TV's Login opens (startTvPairing ignores a second start while one
        // polls) and stops when Login leaves, e.g. after a password sign-in.
        LaunchedEffect(Unit) { LoginTvPairing(vm)() }
        DisposableEffect(Unit) { onDispose { vm.cancelTvPairing() } }
    }

    Column(
        Modifier.fillMaxSize().background(backgroundBrush).verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(tr(lang, "ورود به حساب", "Sign in"), color = textHi, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            tr(lang, "با نام کاربری و رمز عبور حسابت وارد شو.", "Sign in with your account's username and password."),
            color = textMid, fontSize = 13.sp, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        // The last BrandField argument is true only for the password field below.
        BrandField(getUsername(usernameState), LoginUsernameChange(usernameState), tr(lang, "نام کاربری", "Username"), false)
        Spacer(Modifier.height(10.dp))
        BrandField(getPassword(passwordState), LoginPasswordChange(passwordState), tr(lang, "رمز عبور", "Password"), true)
        // Captcha prompt, shown while the view model holds a challenge.
        vm.loginCaptchaSvg?.let {
            Spacer(Modifier.height(12.dp))
            CaptchaChallenge(lang, it, vm.loginCaptchaQuestion)
            Spacer(Modifier.height(8.dp))
            BrandField(LoginScreenHelper.getCaptcha(captchaState), LoginCaptchaChange(captchaState), tr(lang, "پاسخ", "Answer"), false)
        }
        // Any loginError sits just above the button, passed through friendlyError for display.
        vm.loginError?.let {
            Spacer(Modifier.height(10.dp))
            Text(friendlyError(it), color = Danger, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(16.dp))
        // The button is enabled only when not busy, the username has a non-space character and the
        // password is non-empty. For example, a username of "  " keeps it off, while a password
        // made only of spaces passes. The captcha answer is not checked here.
        GradientButton(
            if (vm.loginBusy) tr(lang, "در حال ورود…", "Signing in…") else tr(lang, "ورود", "Sign in"),
            !vm.loginBusy && getUsername(usernameState).isNotBlank() && getPassword(passwordState).isNotEmpty(),
            LoginSubmit(vm, usernameState, passwordState, captchaState),
        )

        if (tv) {
            Spacer(Modifier.height(24.dp))
            HorizontalDivider(color = hair)
            Spacer(Modifier.height(16.dp))
            Text(tr(lang, "ورود با گوشی", "Sign in with your phone"), color = textHi, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // Copied into a local so the null check below smart-casts it to String.
            val code = vm.pairCode
            // A code takes precedence: while one is held, any pairError is not shown.
            if (code != null) {
                Text(
                    tr(
                        lang,
                        "در اپ گوشی: تنظیمات ← اتصالِ تلویزیون، این کد را وارد کن:",
                        "In the phone app: Settings → Connect a TV, enter this code:",
                    ),
                    color = textMid, fontSize = 13.sp, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(code, color = accent, fontSize = 34.sp, fontWeight = FontWeight.Black)
            } else {
                val err = vm.pairError
                if (err != null) {
                    // "expired" here is the pairing code's, not the account's, so it gets its own
                    // text instead of friendlyError's.
                    Text(
                        if (err == "expired") tr(lang, "این کد منقضی شد.", "This code has expired.") else friendlyError(err),
                        color = Danger, fontSize = 13.sp, textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Retrying invokes a fresh LoginTvPairing(vm), the same action the
                    // LaunchedEffect above runs on entry.
                    GradientButton(tr(lang, "دریافت کد جدید", "Get a new code"), true, LoginTvPairing(vm))
                } else {
                    Text(tr(lang, "در حال دریافت کد…", "Getting a code…"), color = textMid, fontSize = 13.sp)
                }
            }
        }
        // Trailing gap below the last element of the scrolling column.
        Spacer(Modifier.fillMaxWidth().height(8.dp))
    }
}
