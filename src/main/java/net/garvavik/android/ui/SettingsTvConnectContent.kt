package net.garvavik.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Connect-a-TV approve card.
@Composable
internal fun SettingsTvConnectContent(lang: String, vm: AppViewModel) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val s = lang
        // Card title
        Text(tr(s, "اتصالِ تلویزیون", "Connect a TV"), color = textHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(tr(s, "کدی که روی تلویزیون نمایش داده می\u200cشود را اینجا وارد کن تا با همین حساب وارد شود.", "Enter the code shown on your TV to sign it into this account."), color = textMid, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))

        // Held with remember, so the typed code survives recomposition but is lost when this card
        // leaves the composition. The field keeps what is typed; TvApproveAction upper-cases the
        // code it sends.
        val tvCode = remember { mutableStateOf("") }
        BrandField(
            value = tvCode.value, onValueChange = TvCodeUpdate(tvCode),
            placeholder = tr(s, "کدِ تلویزیون", "TV code"), isPassword = false
        )

        // Nothing shows until the view model reports a result. Only the exact string "ok" counts
        // as success; any other value goes through friendlyError.
        vm.approveResult?.let { result ->
            Spacer(Modifier.height(6.dp))
            if (result == "ok") {
                Text(tr(s, "✓ تلویزیون با موفقیت وصل شد", "✓ TV connected"), color = accent, fontSize = 12.sp)
            } else {
                Text(friendlyError(result), color = Danger, fontSize = 12.sp)
            }
        }

        Spacer(Modifier.height(10.dp))
        // Disabled while a request is in flight and while the field is blank or spaces only. The
        // code sent is trimmed and upper-cased, then the field is cleared, so a second tap cannot
        // resend it.
        GradientButton(
            text = tr(s, if (vm.approveBusy) "در حال تأیید…" else "تأیید و اتصال", if (vm.approveBusy) "Approving…" else "Approve & connect"),
            enabled = !vm.approveBusy && tvCode.value.isNotBlank(),
            onClick = TvApproveAction(vm, tvCode),
        )
    }
}
