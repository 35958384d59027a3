package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

/**
 * خروج از تعرفهٔ اقتصادی: econSel خاموش و پلن انتخاب‌شده پاک می‌شود.
 */
internal class DeselectEconomy(
    private val econSel: MutableState<Boolean>, private val selPlan: MutableState<Int?>,
) : () -> Unit {
    /**
     * Leaving the economy tariff clears the plan, so an index from the economy list is not applied
     * to the regular plans.
     */
    override fun invoke() {
        econSel.value = false
        selPlan.value = null
    }
}
