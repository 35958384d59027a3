package net.garvavik.android.ui

import android.content.Context
import net.garvavik.android.data.Storefront

/**
 * لیسنر دکمهٔ تلگرام درون StorefrontCard — اگر آدرس تمدید با http شروع نشود، آن را
 * به لینک t.me تبدیل می‌کند.
 */
internal class OpenRenewTelegram(private val sf: Storefront, private val tctx: Context) : () -> Unit {
    override fun invoke() {
        openWebUrl(tctx, sf.renewTelegram.let {
            if (it.startsWith("http")) it else "https://t.me/" + it.removePrefix("@")
        })
    }
}
