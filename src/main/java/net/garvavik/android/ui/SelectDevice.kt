package net.garvavik.android.ui

import androidx.compose.runtime.MutableState

/**
 * ردیف «N دستگاه» — کلیک = `devSel = d` و پاک‌کردن پلن انتخاب‌شده.
 */
internal class DeviceClick(
    private val d: Int, private val devSel: MutableState<Int?>,
    private val selPlan: MutableState<Int?>,
) : () -> Unit {
    /**
     * The selected plan is cleared, since each device count has its own plan options.
     */
    override fun invoke() {
        devSel.value = d
        selPlan.value = null
    }
}
