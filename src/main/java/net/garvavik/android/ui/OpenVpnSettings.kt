package net.garvavik.android.ui

import android.content.Context
import android.content.Intent

/** Opens the system VPN settings, falling back to a second intent action if the first fails. */
internal class OpenVpnSettings(private val ctx: Context) : Function0<Unit> {
    override fun invoke() {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context; runCatching turns a
        // missing handler into a failure result.
        val started = runCatching {
            ctx.startActivity(
                Intent("android.settings.VPN_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        // Only try the second action when the first throws; if both fail, nothing opens and no
        // error surfaces.
        if (started.isFailure) {
            runCatching {
                ctx.startActivity(
                    Intent("android.net.vpn.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }
}
