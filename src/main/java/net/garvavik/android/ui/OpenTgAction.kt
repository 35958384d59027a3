package net.garvavik.android.ui

import android.content.Context

// Wraps openTg in a click callback.
internal fun OpenTgAction(openTg: () -> Unit): () -> Unit = { openTg() }

// Opens the support contact; named apart from the OpenTgAction wrapper above, which it feeds.
internal class OpenSupportTelegram(
    private val sid: String,
    private val sctx: Context
) : Function0<Unit> {

    override fun invoke() {
        val supportHandle = sid
        // The support id is either a full link or a Telegram username
        val supportLink = if (supportHandle.startsWith("http")) {
            supportHandle
        } else {
            "https://t.me/" + supportHandle.removePrefix("@")
        }
        openWebUrl(
            sctx,
            supportLink
        )
    }
}
