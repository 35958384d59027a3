/*
 * Callback that places the captured string v on the system clipboard as a plain-text clip labeled
 * corvid, replacing the current primary clip.
 */
package net.garvavik.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

internal class CopyToClipboard(
    private val ctx: Context,
    private val v: String,
) : () -> Unit {
    override fun invoke() {
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("corvid", v))
    }
}
