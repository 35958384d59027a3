/*
 * Shows a settings card where the user types a code, optionally answers a captcha, and taps a
 * button to redeem it through the view model. The code and the captcha answer live in local
 * remembered state. The view model's redeemResult, redeemError, redeemCaptchaSvg, redeemBusy and
 * redeemCaptchaQuestion decide which messages, prompt and button label appear.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Settings card for redeeming a gift/trial code. */
@Composable
internal fun SettingsRedeemContent(lang: String, vm: AppViewModel) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(tr(lang, "وارد کردن کد", "Redeem a code"), color = textHi, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(tr(lang, "کد هدیه یا آزمایشی را وارد کن تا حسابت تمدید یا پلن بگیرد.", "Enter a gift/trial code to extend your account or get a plan."), color = textMid, fontSize = 12.sp)

        // Code + optional captcha, then redeem.
        var code by remember { mutableStateOf("") }
        // The captcha answer persists across recompositions and is emptied after every redeem
        // click, so an answer is never sent twice.
        var rcaptcha by remember { mutableStateOf("") }
        // Every edit of the code also calls vm.clearRedeem() on the view model.
        OutlinedTextField(
            value = code, onValueChange = { code = it; vm.clearRedeem() }, singleLine = true,
            placeholder = { Text("XXXX-XXXX") },
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = textHi, unfocusedTextColor = textHi, cursorColor = accent, focusedBorderColor = accent, unfocusedBorderColor = hair),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        // The result is shown with a check mark, while the error is passed through friendlyError
        // before display.
        vm.redeemResult?.let { Spacer(Modifier.height(6.dp)); Text("✓ $it", color = accent, fontSize = 12.sp) }
        vm.redeemError?.let { Spacer(Modifier.height(6.dp)); Text(friendlyError(it), color = Danger, fontSize = 12.sp) }
        // Captcha prompt, shown while the view model holds a challenge.
        vm.redeemCaptchaSvg?.let {
            Spacer(Modifier.height(10.dp))
            CaptchaChallenge(lang, it, vm.redeemCaptchaQuestion)
            Spacer(Modifier.height(8.dp))
            BrandField(rcaptcha, { rcaptcha = it }, tr(lang, "پاسخ", "Answer"), false)
        }
        Spacer(Modifier.height(12.dp))
        // The button is enabled only when not busy, the code is not blank, and either no captcha
        // is shown or its answer is non-blank. The answer is trimmed, and a blank answer such as "
        // " is sent as null. The code is passed untrimmed.
        GradientButton(if (vm.redeemBusy) tr(lang, "در حال بررسی…", "Redeeming…") else tr(lang, "اعمال کد", "Redeem"), enabled = !vm.redeemBusy && code.isNotBlank() && !(vm.redeemCaptchaSvg != null && rcaptcha.isBlank()),
            onClick = { vm.redeem(code, rcaptcha.trim().ifBlank { null }); rcaptcha = "" })
    }
}
