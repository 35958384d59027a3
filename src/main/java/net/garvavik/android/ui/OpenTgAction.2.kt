package net.garvavik.android.ui

import android.content.Context

internal class OpenTgAction(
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
