/*
 * Builds the scrolling settings page in three titled groups of cards, followed by a logout button
 * and an optional reset dialog. Toggle values are copied once from the view model and Prefs into
 * remembered states. Those states are then passed into the section pieces and into
 * SettingsResetButton, so the switches and the reset act on the same state. On entry the screen
 * asks the view model to refresh the wallet and storefront, and it opens any pending pay link
 * once. StorefrontCard and TopupCard are private helpers shown only while the manage-subscription
 * section is open.
 */
package net.garvavik.android.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.garvavik.android.Prefs
import net.garvavik.android.data.Storefront

/**
 * The settings / account screen: account and purchase, connection, app, then reset and logout,
 * each section drawn by its own piece.
 */
@Composable
fun SettingsScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onOpenSplitTunnel: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onOpenUsage: () -> Unit,
    onOpenTickets: () -> Unit,
    manageSubInitially: Boolean,
) {
    val lang = vm.language
    val ctx = LocalContext.current
    // The toggles are stored in Prefs behind the view model, which Compose does not observe; the
    // screen mirrors them here and the pieces write both.
    val autoConnect = remember { mutableStateOf(vm.autoConnect) }
    val autoReconnect = remember { mutableStateOf(vm.autoReconnect) }
    val autoFailover = remember { mutableStateOf(vm.autoFailover) }
    val failoverFallbackGlobal = remember { mutableStateOf(vm.failoverFallbackGlobal) }
    val adBlock = remember { mutableStateOf(vm.adBlock) }
    val ipv6 = remember { mutableStateOf(vm.ipv6) }
    val antiCensor = remember { mutableStateOf(vm.antiCensorMode) }
    val dns = remember { mutableStateOf(Prefs.customDns) }
    val showResetConfirm = remember { mutableStateOf(false) }
    // remember reads manageSubInitially only on first composition; a later change of that argument
    // does not open or close the section.
    val manageSub = remember { mutableStateOf(manageSubInitially) }

    // Keyed on Unit, so both refreshes run once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        vm.refreshWallet()
        vm.refreshStorefront()
    }
    // A gateway or crypto pay link is opened once, then consumed so a recomposition never opens
    // it again.
    val payUrl = vm.pendingPayUrl
    // The effect restarts whenever payUrl changes; a null value does nothing.
    LaunchedEffect(payUrl) {
        if (payUrl != null) {
            openWebUrl(ctx, payUrl)
            vm.consumePayUrl()
        }
    }

    Column(Modifier.fillMaxSize().background(ink).verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = onBack) { BackButtonContent(lang)(this) }
        ScreenTitle(tr(lang, "تنظیمات", "Settings"))

        // ── account and purchase ──
        SectionTitle(tr(lang, "حساب و اشتراک", "Account & subscription"))
        SettingsCard {
            Column(Modifier.padding(horizontal = 8.dp)) {
                // The Account row only shows the username, or an empty string when me is null; its
                // click is SettingsScreenNoOp.
                NavRow(tr(lang, "حساب", "Account"), vm.me?.username ?: "", SettingsScreenNoOp)
                Box(Modifier.fillMaxWidth().height(1.dp).background(hair))
                // Tapping flips manageSub, which shows or hides the purchase cards below.
                NavRow(tr(lang, "مدیریت اشتراک", "Manage subscription"), vm.me?.plan ?: "") {
                    manageSub.value = !manageSub.value
                }
            }
        }
        // These cards read vm.storefront and the wallet, which the LaunchedEffect above asked to
        // refresh.
        if (manageSub.value) {
            SettingsCard { SettingsScreenContent(vm, lang) }
            SettingsCard { TopupCard(lang, vm) }
            // Only a reseller storefront that is switched on takes renewal requests.
            vm.storefront?.takeIf { it.storefrontEnabled }?.let { sf ->
                SettingsCard { StorefrontCard(lang, vm, sf, ctx) }
            }
        }
        SettingsCard { SettingsRedeemContent(lang, vm) }
        SettingsCard { SettingsTvConnectContent(lang, vm) }
        // The referral card appears only when me exists and its code has a non-space character.
        vm.me?.referralCode?.takeIf { it.isNotBlank() }?.let { code ->
            SettingsCard { ReferralCodeContent(lang, code, ctx) }
        }
        // A reseller's storefront names its own support; otherwise the account's is used.
        val sid = vm.storefront?.supportId?.takeIf { it.isNotBlank() } ?: vm.me?.supportId.orEmpty()
        if (sid.isNotBlank()) {
            SettingsCard { SupportContactContent(lang, sid, OpenTgAction(OpenSupportTelegram(sid, ctx)))() }
        }

        // ── connection ──
        SectionTitle(tr(lang, "اتصال", "Connection"))
        SettingsCard {
            // The piece gets each mirror together with vm, so it can update both the screen's
            // state and the stored value.
            SettingsAutoConnectContent(lang, autoConnect, vm, autoReconnect, autoFailover, failoverFallbackGlobal)()
        }
        SettingsCard { SettingsContent(lang, adBlock, vm, ipv6, onOpenUsage)() }
        SettingsCard { AntiCensorSettings(lang, antiCensor, vm)() }
        SettingsCard {
            // Prefs.splitMode is read directly on each recomposition here instead of through a
            // remembered mirror.
            SettingsColumnContent(lang, Prefs.splitMode, onOpenSplitTunnel, dns, onOpenTickets, onOpenDiagnostics, vm)()
        }
        SettingsCard { SettingsProxyContent(lang, vm, ctx) }
        SettingsCard { IspSettingsContent(lang, vm) }
        SettingsCard { AlwaysOnVpnContent(lang, ctx)() }

        // ── app ──
        SectionTitle(tr(lang, "برنامه", "App"))
        SettingsCard { SettingsUpdatesSection(lang, vm, ctx) }
        // The reset piece receives showResetConfirm, the flag that opens the dialog at the end of
        // this function.
        SettingsCard { SettingsResetContent(lang, showResetConfirm)() }
        Spacer(Modifier.height(16.dp))
        val logoutShape = RoundedCornerShape(14.dp)
        // clip comes before clickable, so the press ripple is confined to the rounded shape; the
        // border uses Danger at half opacity.
        Box(
            modifier = Modifier.fillMaxWidth().height(48.dp)
                .clip(logoutShape).border(1.dp, Danger.copy(alpha = 0.5f), logoutShape).tvFocusRing(logoutShape)
                .clickable(onClick = LogoutClick(onLogout)),
            contentAlignment = Alignment.Center,
        ) {
            Text(tr(lang, "خروج از حساب", "Log out"), color = Danger, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(24.dp))
    }

    // The dialog is declared outside the scrolling Column, so it is not part of the scrolled
    // content.
    if (showResetConfirm.value) {
        // SettingsResetButton receives seven of the mirrored states along with showResetConfirm,
        // which also governs this dialog's visibility.
        AlertDialog(
            onDismissRequest = SettingsResetDismiss(showResetConfirm),
            // Called, not passed: a class can't stand as a @Composable function value at run time.
            confirmButton = {
                SettingsResetButton(
                    vm, autoConnect, autoReconnect, adBlock, ipv6, dns, autoFailover, failoverFallbackGlobal,
                    showResetConfirm, lang,
                )()
            },
            dismissButton = { ResetConfirmButton(showResetConfirm, lang) },
            title = { ResetSettingsTitle(lang) },
            text = { ResetAllConfirmText(lang) },
            containerColor = ink2,
        )
    }
}

/**
 * Small bold heading; the 20 dp top padding separates each group from the card above it.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text, color = textMid, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp),
    )
}

/** One rounded card of the screen; the sections bring their own inner padding. */
@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    // The 10 dp bottom padding makes the gap between consecutive cards.
    SurfaceCard(Modifier.padding(bottom = 10.dp)) { content() }
}

/**
 * Storefront renewal: a pending request with its cancel, or the choice of device count, tariff
 * and plan, paid by card transfer (with the payer card's last four digits) or crypto.
 */
@Composable
private fun StorefrontCard(lang: String, vm: AppViewModel, sf: Storefront, ctx: Context) {
    // A blank currency from the storefront falls back to the toman label.
    val currency = sf.currency.takeIf { it.isNotBlank() } ?: "تومان"
    Column(Modifier.padding(16.dp)) {
        Text(tr(lang, "تمدید سرویس", "Renew your plan"), color = textHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // A pending request replaces the whole plan form, so a second request cannot be composed
        // while one is under review.
        val pending = sf.pending
        if (pending != null) {
            Text(
                tr(lang, "درخواست تمدیدت در حال بررسی است.", "Your renewal request is being reviewed."),
                color = accent, fontSize = 12.sp,
            )
            Text(
                listOfNotNull(pending.planName, "${tomanFull(pending.amount)} $currency", pending.status).joinToString(" · "),
                color = textMid, fontSize = 12.sp,
            )
            // Disabled while a storefront call is in flight.
            TextButton(onClick = CancelRenewClick(vm), enabled = !vm.sfBusy) { CancelButtonText(lang)(this) }
        } else {
            // These states live inside the else branch, so when a pending request appears they
            // leave composition and are forgotten; the form starts empty again afterwards.
            val devSel = remember { mutableStateOf<Int?>(null) }
            val econSel = remember { mutableStateOf(false) }
            // Index into the plans shown for the chosen device count and tariff.
            val selPlan = remember { mutableStateOf<Int?>(null) }
            // The payment method starts at card when the storefront has a card number, otherwise
            // at crypto.
            val method = remember { mutableStateOf(if (sf.cardNumber.isNotBlank()) "card" else "crypto") }
            val last4 = remember { mutableStateOf("") }
            val paidAt = remember { mutableStateOf("") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip is drawn per distinct device limit, in ascending order; plans with
                // limits 2, 1, 2 give chips for 1 and 2. No chip is selected until one is tapped,
                // and then only that count is listed.
                sf.plans.map { it.deviceLimit }.distinct().sorted().forEach { d ->
                    LangChip(tr(lang, "$d دستگاه", "$d device(s)"), devSel.value == d, DeviceClick(d, devSel, selPlan))
                }
            }
            // The tariff row appears only when some plan is economy; otherwise econSel stays false
            // and only standard plans are listed.
            if (sf.plans.any { it.isEconomy }) {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LangChip(tr(lang, "تعرفهٔ عادی", "Standard"), !econSel.value, DeselectEconomy(econSel, selPlan))
                    LangChip(tr(lang, "تعرفهٔ اقتصادی", "Economy"), econSel.value, EconomyClick(econSel, selPlan))
                }
            }
            // A null device choice matches every count, while the tariff must match exactly. For
            // example, devSel 2 with econSel false lists only two-device standard plans.
            val shown = sf.plans.filter {
                (devSel.value == null || it.deviceLimit == devSel.value) && it.isEconomy == econSel.value
            }
            Spacer(Modifier.height(6.dp))
            // The row index i, not the plan id, is stored in selPlan, so it only has meaning
            // against this filtered list.
            shown.forEachIndexed { i, p ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .clickable { selPlan.value = i }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioDot(selPlan.value == i)
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(p.name, color = textHi, fontSize = 13.sp)
                        Text(tr(lang, "${p.durationDays} روز", "${p.durationDays} days"), color = textMid, fontSize = 11.sp)
                    }
                    Text("${tomanFull(p.price)} $currency", color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            // getOrNull covers an index left over from a wider list. For example, with selPlan 3
            // and two plans shown, plan is null and the payment part is hidden.
            val plan = selPlan.value?.let { shown.getOrNull(it) }
            if (plan != null) {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each payment chip appears only when the storefront offers that method.
                    if (sf.cardNumber.isNotBlank()) {
                        LangChip(tr(lang, "کارت به کارت", "Card transfer"), method.value == "card") { method.value = "card" }
                    }
                    if (sf.cryptoAvailable) {
                        LangChip(tr(lang, "کریپتو", "Crypto"), method.value == "crypto") { method.value = "crypto" }
                    }
                }
                if (method.value == "card") {
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                sf.cardNumber, color = textHi, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                                letterSpacing = 1.sp,
                            )
                            Text(sf.cardHolder, color = textMid, fontSize = 11.sp)
                        }
                        // The copy button takes its content from CopyLabel(lang) and its click
                        // from CopyToClipboard with the card number.
                        TextButton(onClick = CopyToClipboard(ctx, sf.cardNumber), content = CopyLabel(lang).content)
                    }
                    // Input keeps digits only, at most four; typing "12a345" stores "1234".
                    BrandField(
                        last4.value, { last4.value = it.filter(Char::isDigit).take(4) },
                        tr(lang, "۴ رقم آخر کارتِ پرداخت\u200cکننده", "Last 4 digits of the paying card"), false,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The payment time is free text; it is trimmed only when sent.
                    BrandField(
                        paidAt.value, { paidAt.value = it },
                        tr(lang, "زمان واریز (اختیاری)", "Time of payment (optional)"), false,
                    )
                }
                Spacer(Modifier.height(10.dp))
                val card = method.value == "card"
                // A card transfer needs the payer card's last four digits; crypto gets its invoice
                // from the panel, opened through pendingPayUrl.
                GradientButton(
                    if (vm.sfBusy) tr(lang, "در حال ارسال…", "Sending…")
                    else tr(lang, "ثبت درخواست تمدید", "Send renewal request"),
                    !vm.sfBusy && (if (card) sf.cardNumber.isNotBlank() && last4.value.length == 4 else sf.cryptoAvailable),
                ) {
                    // The third argument is always "now"; for crypto, the last-four and time
                    // arguments go as empty strings.
                    vm.submitRenew(
                        plan.planId, method.value, "now",
                        if (card) last4.value else "", if (card) paidAt.value.trim() else "",
                    )
                }
            }
        }
        // The success line and any error are drawn outside the pending branch, so they show with
        // either view.
        if (vm.sfResult != null) {
            Spacer(Modifier.height(6.dp))
            Text("✓ " + tr(lang, "درخواست ثبت شد.", "Request sent."), color = accent, fontSize = 12.sp)
        }
        vm.sfError?.let {
            Spacer(Modifier.height(6.dp))
            Text(friendlyError(it), color = Danger, fontSize = 12.sp)
        }
        // The Telegram link appears whenever the storefront names one, whether a request is
        // pending or not.
        if (sf.renewTelegram.isNotBlank()) {
            TextButton(onClick = OpenRenewTelegram(sf, ctx)) {
                Text(tr(lang, "هماهنگی در تلگرام", "Ask on Telegram"), color = BrandBlue, fontSize = 12.sp)
            }
        }
    }
}

/** Wallet top-up: the amount goes to the gateway, whose pay link opens through pendingPayUrl. */
@Composable
private fun TopupCard(lang: String, vm: AppViewModel) {
    // The amount is remembered only while TopupCard stays in composition, so closing the manage
    // section clears it.
    val amount = remember { mutableStateOf("") }
    Column(Modifier.padding(16.dp)) {
        BrandField(amount.value, { amount.value = it.filter(Char::isDigit) }, tr(lang, "مبلغ شارژ", "Top-up amount"), false)
        Spacer(Modifier.height(8.dp))
        // Disabled while a purchase is busy or no amount is entered.
        GradientButton(tr(lang, "شارژ کیف\u200cپول", "Top up wallet"), !vm.purchaseBusy && amount.value.isNotEmpty()) {
            vm.startTopup(amount.value.toDouble())
        }
    }
}
