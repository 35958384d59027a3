/*
 * Shows two cards for an already selected PlanPublic, one to apply it immediately and one to
 * reserve it. Each enabled card calls vm.buyFromBalance with bp's id and a mode string, "apply" or
 * "reserve", then sets buyChoice to null. When hasReserve is true, the second card is dimmed,
 * cannot be tapped, and shows a different hint.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.garvavik.android.data.PlanPublic

/** Lets the user either apply the chosen plan now or reserve it as the next plan. */
@Composable
internal fun PlanChoiceContent(lang: String, vm: AppViewModel, hasReserve: Boolean, bp: PlanPublic, buyChoice: MutableState<PlanPublic?>) {
  Column {
    Box(
      Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
        .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
        .clickable {
          // Both options clear buyChoice right after starting the purchase, so the chooser closes
          // without waiting for buyFromBalance's result.
          vm.buyFromBalance(bp.id, "apply")
          buyChoice.value = null
        }.padding(12.dp),
    ) {
      Column {
        Text(tr(lang, "اعمال همین الان به جای سرویس فعلی", "Apply now, replacing the current plan"), color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(tr(lang, "سرویس فعلی حذف خواهد شد و سرویس جدید جایگزین خواهد شد.", "The current plan is removed and this plan replaces it."), color = textMid, fontSize = 11.sp)
      }
    }
    // An 8dp gap keeps the two bordered cards from touching.
    Spacer(Modifier.height(8.dp))
    // Reserving is disabled while another plan is already reserved
    Box(
      Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
        .border(1.dp, (if (hasReserve) textMid else textHi).copy(alpha = 0.35f), RoundedCornerShape(12.dp))
        .alpha(if (hasReserve) 0.5f else 1f)
        .clickable(enabled = !hasReserve) {
          vm.buyFromBalance(bp.id, "reserve")
          buyChoice.value = null
        }.padding(12.dp),
    ) {
      Column {
        Text(tr(lang, "تمدید به عنوان بسته رزرو", "Reserve as the next plan"), color = textHi, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // The hint explains why the card is disabled instead of describing what reserving does.
        Text(
          if (hasReserve) tr(lang, "از قبل یک بسته رزرو شده داری.", "A plan is already reserved.")
          else tr(lang, "پس از پایان بسته فعلی، بسته جدید فعال خواهد شد.", "Activates right when the current plan ends."),
          color = textMid, fontSize = 11.sp,
        )
      }
    }
  }
}
