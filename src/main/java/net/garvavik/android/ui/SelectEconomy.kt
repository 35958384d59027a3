package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

/**
 * انتخاب تعرفهٔ اقتصادی: econSel روشن و پلن انتخاب‌شده پاک می‌شود.
 */
internal class EconomyClick(
    private val econSel: MutableState<Boolean>, private val selPlan: MutableState<Int?>,
) : () -> Unit {
    /**
     * The plan index is cleared because it refers to the previous tariff list.
     */
    override fun invoke() {
        econSel.value = true
        selPlan.value = null
    }
}
