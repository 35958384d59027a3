/*
 * Callback that opens the URL of the captured AppVersion through openWebUrl with the captured
 * context.
 */
package net.garvavik.android.ui

import android.content.Context
import net.garvavik.android.data.AppVersion

internal class OpenUpdateUrl(
    private val ctx: Context,
    private val up: AppVersion,
) : () -> Unit {
    override fun invoke() {
        openWebUrl(ctx, up.url)
    }
}
