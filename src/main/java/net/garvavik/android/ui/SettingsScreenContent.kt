/*
 * Renders the wallet and plan-purchase part of the settings screen from AppViewModel state: the
 * balance and its currency, any reserved next plan, the outcome or error of the last purchase, and
 * one card per plan. A remembered tab index splits the plan list by device limit. A remembered
 * selected plan opens a wallet-payment dialog, and PlanChoiceContent supplies that dialog's
 * choices. Each card sends its buttons to the view model's gateway or balance purchase. It
 * disables them while a purchase is busy, and also disables wallet payment when the balance is
 * below the price. perMonth divides a price by 30-day months for the per-month line on cards.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.garvavik.android.data.PlanPublic

/**
 * Wallet summary and plan purchase section of the settings screen.
 */
@Composable
internal fun SettingsScreenContent(vm: AppViewModel, lang: String) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val wallet = vm.wallet
        // An empty string stands for a missing wallet or currency, so the blank checks further
        // down can fall back to "تومان" in one step.
        val currency = wallet?.currency ?: ""
        // ── wallet card ──
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(tr(lang, "کیف\u200cپول", "Wallet"), color = textHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(tr(lang, "موجودیِ قابلِ خرج", "Available balance"), color = textMid, fontSize = 10.sp)
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(accent.copy(alpha = 0.14f))
                    .border(1.dp, accent.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 7.dp)
            ) {
                // With no wallet loaded the balance shows as zero rather than hiding the card.
                Text(tomanFull(wallet?.balance ?: 0.0), color = accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(4.dp))
                Text(
                    currency.takeIf { it.isNotBlank() } ?: "تومان",
                    modifier = Modifier.padding(bottom = 2.dp),
                    color = accent.copy(alpha = 0.8f), fontSize = 11.sp
                )
            }
        }
        Spacer(Modifier.height(10.dp))

        // ── purchase section ──
        Text(
            tr(lang, "یک پلن انتخاب کن و با کریپتو یا از موجودی پرداخت کن.",
                "Pick a plan and pay with crypto or from your balance."),
            color = textMid, fontSize = 12.sp
        )
        // nextPlan is shown only when the view model's user record has one; a null user or null
        // nextPlan skips the banner and its spacer together.
        val nextPlan = vm.me?.nextPlan
        if (nextPlan != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                "📌 " + tr(lang, "پلن رزروشده برای بعد از پایان پلن فعلی: $nextPlan", "Reserved for after the current plan: $nextPlan"),
                color = accent, fontSize = 12.sp
            )
        }
        val purchaseResult = vm.purchaseResult
        if (purchaseResult != null) {
            // Only the exact string "reserved" gets the reservation message; any other non-null
            // result, whatever its text, falls through to the generic "Done".
            val msg = if (purchaseResult == "reserved") tr(lang, "پرداخت شد و پلن برای بعد از پایان پلن فعلی رزرو شد.", "Paid — reserved for after the current plan.") else tr(lang, "انجام شد.", "Done.")
            Spacer(Modifier.height(8.dp))
            Text("✓ $msg", color = accent, fontSize = 12.sp)
        }
        val purchaseError = vm.purchaseError
        if (purchaseError != null) {
            Spacer(Modifier.height(8.dp))
            // The raw error is passed through friendlyError before display, so the view model's
            // error string itself is never shown directly.
            Text(friendlyError(purchaseError), color = Danger, fontSize = 12.sp)
        }

        // ── tabs: single-user / two-user ──
        val tab = remember { mutableStateOf(0) }  // 0 = single-user, 1 = two-user
        Spacer(Modifier.height(10.dp))
        // The tab value drives both which pill is highlighted here and which plans the filter
        // below keeps, so changing it recomposes the card list too.
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(surface1)
                .padding(3.dp)
        ) {
            listOf(
                tr(lang, "تک کاربره", "Single user"),
                tr(lang, "دو کاربره", "Two users")
            ).forEachIndexed { i, label ->
                val selected = tab.value == i
                // Each pill takes an equal weight, so the two labels split the row evenly whatever
                // their text length.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (selected) accent else Color.Transparent)
                        .clickable(onClick = PlanGroupSelect(i, tab))
                        .padding(vertical = 7.dp)
                ) {
                    // Selected pills use a fixed dark text colour so the label stays readable on
                    // the accent background.
                    Text(label, color = if (selected) Color(0xFF06231B) else textMid, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // ── confirm-with-wallet dialog ──
        val selectedPlan = remember { mutableStateOf<PlanPublic?>(null) }
        val pp = selectedPlan.value
        // The dialog exists only while a plan is selected; both dismiss paths set selectedPlan
        // back to null, which removes it on the next recomposition.
        if (pp != null) {
            // Whether the dialog treats the purchase as a reservation depends only on the user
            // already having a nextPlan, not on daysRemaining used for the cards.
            val reserve = vm.me?.nextPlan != null
            AlertDialog(
                onDismissRequest = { selectedPlan.value = null },
                confirmButton = {},
                dismissButton = {
                    OutlinedButton(
                        onClick = { selectedPlan.value = null },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(tr(lang, "انصراف", "Cancel")) }
                },
                title = {
                    Column {
                        Text(tr(lang, "خرید با پرداخت از کیف\u200cپول", "Buy with wallet"), color = textHi, fontSize = 14.sp)
                        Text(tr(lang, "پلن انتخابی: ${pp.name}", "Plan: ${pp.name}"), color = textMid, fontSize = 12.sp)
                    }
                },
                text = {
                    Column {
                        // The price is shown twice, once in thousands via tomanK and once in full
                        // via tomanFull, with the unit text translated for each.
                        Text(
                            "${tomanK(pp.price)} " + tr(lang, "هزار تومان", "K Toman") +
                                " (${tomanFull(pp.price)} " + tr(lang, "تومان", "Toman") + ")",
                            color = textHi, fontSize = 12.sp
                        )
                        if (reserve) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "📌 " + tr(lang,
                                    "پلن فعلی‌ات هنوز اعتبار دارد، پس این پلن برای بعد از پایانِ پلن فعلی رزرو می‌شود (کیف‌پول همین الان کم می‌شود) و خودکار فعال می‌گردد.",
                                    "Your current plan is still active, so this is reserved for after it ends (wallet is charged now) and will auto-activate."),
                                color = textMid, fontSize = 12.sp
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        // With a plan still active the choice is to apply now or to reserve; each
                        // option clears selectedPlan right after starting the purchase, which
                        // closes the dialog.
                        PlanChoiceContent(lang, vm, reserve, pp, selectedPlan)
                    }
                },
                containerColor = ink2
            )
        }

        // ── plans cards ──
        val plans = vm.plans.filter { pl ->
            if (tab.value == 1) pl.deviceLimit >= 2 else pl.deviceLimit < 2
        } // hide plans that don't match the chosen tab

        // Free plans are dropped before ranking so a zero price cannot win. The same filter is
        // applied after the tab filter, so ranking is per tab. Example: 90 days at 270,000 gives
        // 270,000 / 3 = 90,000 per month, and 30 days at 100,000 gives 100,000, so the 90-day plan
        // gets the badge. minByOrNull keeps the first plan in list order on a tie. With a single
        // paid plan, takeIf yields null and no badge is shown.
        val paid = plans.filter { it.price > 0 }  // only paid plans compete for "best value"
        // Heuristic "best value": lowest price-per-month across plans on the same tab.
        val bestValueId = paid.minByOrNull { pp -> if (pp.durationDays >= 28) pp.price / (pp.durationDays / 30.0) else Double.MAX_VALUE }
            ?.takeIf { paid.size > 1 }
            ?.id

        // This check uses the unfiltered list. If plans exist but none match the current tab, no
        // message appears and the loop below renders no cards.
        if (vm.plans.isEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(tr(lang, "فعلاً پلنی برای خرید نیست.", "No plans available right now."), color = textMid, fontSize = 12.sp)
        } else {
            val balance = vm.wallet?.balance ?: 0.0
            // A null daysRemaining becomes -1, so it counts as no active plan, while zero days
            // left still counts as active.
            val daysLeft = vm.daysRemaining()
            val hasActive = (daysLeft ?: -1L) >= 0
            for (pp in plans) {
                Spacer(Modifier.height(10.dp))
                // Any price of zero or below is treated as free, matching the strictly positive
                // test used for the best-value candidates.
                val isFree = pp.price <= 0.0
                val isBest = bestValueId != null && pp.id == bestValueId
                // Balance and price are compared directly. Example: a balance of 150,000 against a
                // price of 200,000 gives false, disabling the wallet button and showing the
                // low-balance hint.
                val canAfford = balance >= pp.price
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Brush.verticalGradient(listOf(
                            surface1.copy(alpha = 0.7f),
                            surface1.copy(alpha = 0.35f)
                        )))
                        .border(
                            1.5.dp,
                            if (isBest) accent.copy(alpha = 0.6f) else hair,
                            RoundedCornerShape(16.dp)
                        )
                        .padding(14.dp)
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The name takes the remaining width and is cut to one line with
                                // an ellipsis, so the badge beside it is never pushed off the row.
                                Text(pp.name, color = textHi, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                                if (isBest) {
                                    Spacer(Modifier.width(6.dp))
                                    PlanBadge(tr(lang, "بهترین ارزش", "Best value"), accent)
                                }
                            }
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "⏱ " + tr(lang, "${pp.durationDays} روز", "${pp.durationDays} days"),
                                color = textMid, fontSize = 11.sp
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        // price column
                        Column(horizontalAlignment = Alignment.End) {
                            if (isFree) {
                                Text(tr(lang, "رایگان", "Free"), color = Ok, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            } else {
                                Row(verticalAlignment = Alignment.Bottom) {
                                    Text(tomanK(pp.price), color = accent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                                    Spacer(Modifier.width(3.dp))
                                    // This suffix always begins with the Persian word for
                                    // thousand, whatever the language, and is followed by the
                                    // wallet currency or the default.
                                    Text(
                                        "هزار " + (currency.takeIf { it.isNotBlank() } ?: "تومان"),
                                        color = textMid, fontSize = 11.sp, modifier = Modifier.padding(bottom = 3.dp)
                                    )
                                }
                                // The per-month estimate is skipped for plans under 28 days, where
                                // perMonth would return Double.MAX_VALUE.
                                if (pp.durationDays >= 28) {
                                    Text(
                                        "≈ " + tomanK(perMonth(pp)) + " هزار " + tr(lang, "در ماه", "/mo"),
                                        color = textMid, fontSize = 10.sp
                                    )
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // actions
                    Row(Modifier.fillMaxWidth()) {
                        if (isFree) {
                            // Free plans have a single action and are activated through
                            // buyFromBalance, with no gateway option and no confirmation dialog.
                            PlanActionBtn(
                                tr(lang, "فعال\u200cسازی رایگان", "Activate free"),
                                true,
                                !vm.purchaseBusy,
                                Modifier.weight(1f),
                                { vm.buyFromBalance(pp.id) }
                            )
                        } else {
                            // The gateway button passes only the plan id; it stays available
                            // regardless of wallet balance and is held back only while
                            // vm.purchaseBusy is set.
                            PlanActionBtn(
                                tr(lang, "خرید با کریپتو", "Buy with crypto"),
                                true,
                                !vm.purchaseBusy,
                                Modifier.weight(1f),
                                { vm.buyViaGateway(pp.id) }
                            )
                            Spacer(Modifier.width(8.dp))
                            // This button is passed false when the balance cannot cover the price
                            // or a purchase is busy.
                            PlanActionBtn(
                                tr(lang, "از کیف\u200cپول", "From wallet"),
                                false,
                                canAfford && !vm.purchaseBusy,
                                Modifier.weight(1f),
                                {
                                    // canAfford is checked again inside the click. Without an
                                    // active plan the purchase starts at once; with one, the click
                                    // only stores the plan, and the dialog above takes over.
                                    if (canAfford) {
                                        // an active plan means the purchase gets reserved, so confirm first
                                        if (hasActive) selectedPlan.value = pp else vm.buyFromBalance(pp.id)
                                    }
                                }
                            )
                        }
                    }
                    // The low-balance hint appears only on paid cards, because a free card has no
                    // wallet button to explain.
                    if (!isFree && !canAfford) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            tr(lang, "موجودیِ کیف\u200cپول کافی نیست", "Wallet balance too low"),
                            color = textMid, fontSize = 10.sp
                        )
                    }
                }
            }
        }
    }
}

/** Price per month for ranking plan cards; lower means better value. Plans under 28 days rank last. */
private fun perMonth(pp: PlanPublic): Double {
    // Months are counted as 30 days. Example: 90 days at 270,000 gives 270,000 / (90 / 30.0) =
    // 90,000 per month, and 28 days is the shortest duration that gets a finite value.
    return if (pp.durationDays >= 28) pp.price / (pp.durationDays / 30.0) else Double.MAX_VALUE
}
