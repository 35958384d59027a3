/*
 * Renders the VIP group heading via GroupHead, with text in the chosen language from tr plus a
 * traffic suffix derived from vm.me.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class VipGroupHead(
    private val vm: AppViewModel,
    private val lang: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
    ) {
        // Remaining VIP traffic is appended to the header only when a limit is set
        val me = vm.me
        // Null unless me exists, has vipAccess and a limit above zero; a zero limit gives no
        // suffix.
        val tot =
            me
                ?.takeIf { it.vipAccess }
                ?.vipTrafficLimitBytes
                ?.takeIf { it >
                0L}
        val usedTot = me?.vipTrafficUsedBytes ?: 0L
        val traf =
            if (tot != null) {
                // For example, limit 1000 and used 1500 clamp to 0, which picks the used-up text.
                val remain = (tot - usedTot).coerceAtLeast(0L)
                if (remain >
                0L)
                    " — " + tr(lang, "باقیمانده " + fmtBytes(remain), fmtBytes(remain) + " left")
                else
                    " — " + tr(lang, "حجم تمام شد", "data used up")
            } else
                ""
        GroupHead("\uD83D\uDC51 " + tr(lang, "سرورهای VIP", "VIP servers") + traf)
    }
}
