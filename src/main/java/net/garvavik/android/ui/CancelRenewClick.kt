package net.garvavik.android.ui

/**
 * لیسنر دکمهٔ «انصراف / تغییر پلن» درون StorefrontCard — تا وقتی فروشگاه مشغول نیست
 * تمدید را لغو می‌کند.
 */
internal class CancelRenewClick(private val vm: AppViewModel) : () -> Unit {
    /**
     * Clicks while the storefront is busy are dropped, so a second cancel can't start while a
     * request is still running.
     */
    override fun invoke() { if (!vm.sfBusy) vm.cancelRenew() }
}
